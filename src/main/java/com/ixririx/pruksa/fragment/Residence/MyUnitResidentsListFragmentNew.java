/*
 * Shows the signed-in user's unit as an expandable list with groups for residents, contact numbers
 * and car park access, fetched from a web service, and lets an owner change the unit's occupancy
 * status. onCreate reads the token, unit id, unit number and user type from SessionManager, and
 * onCreateView binds the views. loadMyUnitInfo then replaces the shared collections and runs
 * GetMyUnitInfoTask. Its background step fills groupList, childMap and the row lists, and its
 * onPostExecute builds a new MyUnitResidentAndContactAdapter over them. Group headers wire the
 * occupancy spinner and the add and edit buttons, and each status change runs UpdtUnitStatusTask
 * followed by another fetch. Both tasks share the requestParams, response, success and
 * progressDialog fields.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUnitResidentsListFragmentNew extends Fragment {

    /**
     * Used as the log tag, as the back-stack entry name and as the FRAGMENT_FROM value handed to
     * child fragments, so changing it changes what those fragments receive.
     */
    String TAG = "MyUnitResidentsListFragmentNew";
    /**
     * Holds the last fragment pushed from this screen; every add, edit or row click overwrites it
     * with a new instance.
     */
    Fragment currentFragment = null;

    /**
     * Values sent as sAction; they select which server operation WebService.sendRequest performs.
     */
    String residentsAction = "getMyUnitResidents", updateStatusAction = "updtUnitStatus";
    String getUnitInfoAction = "getMyUnitInfo";
    /**
     * One RequestParams instance shared by both tasks. Each put replaces only its own key, so keys
     * set by an earlier status update (iPropertyId, sUnitStatus) stay in the object and go out
     * with later fetches, which set only sAction and sToken.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written by whichever task's doInBackground ran last; GetMyUnitInfoTask.onPostExecute reads
     * success from it, so a status update finishing in between would change what the fetch sees.
     */
    HashMap<String, Object> response;
    Boolean success;
    SessionManager session;
    JSONArray dataArray;
    /**
     * Shown by both tasks' onPreExecute but dismissed only in GetMyUnitInfoTask.onPostExecute;
     * every path that starts a status update also starts a fetch right after, and that fetch's
     * dismiss closes it.
     */
    ProgressDialog progressDialog;
    /**
     * These lists are handed by reference to childMap and to the adapter, so clearing them also
     * empties what the current adapter holds. Each fetch appends to them, so new empty lists must
     * be set before a new GetMyUnitInfoTask.
     */
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> contactList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> vehicleList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    /**
     * Keyed by the localized group title string. The adapter finds each group's rows by looking up
     * that group's groupTitle here, so every title added to groupList must have a matching key.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap = new HashMap<>();

    private ExpandableListView residentsListView;
    private TextView hostNameText;

    private ImageView backButton;

    private MyUnitResidentAndContactAdapter residentAdapter;

    /**
     * Read once from the session in onCreate; unitId is sent to the server as iPropertyId and
     * passed to child fragments as UNIT_ID.
     */
    private String token = "", companyId = "", userType = "", userId = "", unitId, companyPropertyType;
    /**
     * Scratch fields overwritten for every parsed JSON item, so after a fetch they hold the values
     * of the last item read. The placeholder resident row copies profileId, email and photo from
     * them.
     */
    private String profileId, email, activationCode, photo, residentJson, residentName, gender,
            relation, residentStatus, residentId;
    /**
     * contactJson keeps the raw Contact array text from the last fetch and is handed unchanged to
     * the contact edit fragment.
     */
    private String contactJson, priority, contactId = "", contactName, contactMobile;
    /**
     * unitStatus holds a one-letter occupancy code: "O" owner, "R" rental, "V" vacant. It is set
     * from the fetch result and by the spinner listener, and the header binding reads it to pick
     * the spinner position.
     */
    private String unitNo, unitStatus, masterTenantExist;
    /**
     * totalMobileUser ends up holding the value from the last outer vehicle entry and is passed
     * as-is to VehicleDetailsFragment for whichever vehicle row is tapped.
     */
    private String vehicleJson, totalMobileUser, nestedVehicleJson;
    /**
     * previousStatus is the last status taken as current (from the server or from a sent update);
     * selectedStatus is the code for the spinner's latest selection. They are compared to decide
     * whether to send an update.
     */
    private String selectedStatus, previousStatus;
    /**
     * Starts at 0 and is only ever incremented, so the listener's spinnerEventCount >= 0 check is
     * met on every selection event.
     */
    private int spinnerEventCount = 0;
    /**
     * Set to true on the first selection event and never set back to false, so every later event
     * goes through the status-change branch.
     */
    private Boolean spinnerChanged = false;
    /**
     * Cleared by the header binding when the server status is already vacant, so the spinner
     * selecting Vacant programmatically skips the confirmation dialog once; the listener then sets
     * it back to true.
     */
    private Boolean showVacantConfirm = true;
    private SwipeRefreshLayout refreshLayout;
    /**
     * A single flag shared by every group's navigation button and by the group-click listener, so
     * the direction of the next toggle depends on the last toggle anywhere in the list, not on
     * that group's own state.
     */
    private boolean groupOpen = true;

    /**
     * The caller's role in the unit, taken from the fetch; passed to child fragments as
     * OWNER_RELATION or UNIT_OWNER_RELATION.
     */
    private String myRole;

    /**
     * The vacant-confirmation dialog currently shown; kept in a field so the yes and no button
     * listeners, created before the dialog exists, can dismiss it.
     */
    private AlertDialog dialog;

    // Image loader class
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog is created once here and reused by every task run for the life of
        // the fragment.
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read, so the fields below come from whatever session
        // state remains afterwards.
        session.redirectToLogin();
        // Fetch user details from the session
        HashMap<String, String> user = session.getUserDetails();
        // Each value is looked up by its session key; a missing key leaves the field null.
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");
        unitId = user.get("unitid");
        companyPropertyType = user.get("companypropertytype");
        unitNo = user.get("unitno");

        Log.d(TAG, "usertype: "+userType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_my_unit_resident_new, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Views must be bound before loadMyUnitInfo, because the fetch's onPostExecute writes to
        // residentsListView.
        initViews(view);

        // Starts the first fetch. The list stays empty until GetMyUnitInfoTask finishes and
        // installs an adapter.
        loadMyUnitInfo();

        setupBackButton();

        return view;

    }

    private void initViews(View view) {
        residentsListView = (ExpandableListView) view.findViewById(R.id.lv_my_unit_residents);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        // The header shows the unit number read from the session, not a value from the fetch.
        hostNameText.setText(unitNo);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);

        // Pull-to-refresh repeats the loadMyUnitInfo steps inline: connectivity checks, new empty
        // collections, then a new fetch task.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The refresh spinner is turned on here and off again at the end of this
                        // same callback, before the asynchronous fetch finishes. The progress
                        // dialog shown by the task covers the actual load.
                        refreshLayout.setRefreshing(true);
                        // The fetch task appends to these lists, so new empty ones are set first
                        // to avoid duplicate rows.
                        residentList = new ArrayList<>();
                        contactList = new ArrayList<>();
                        groupList = new ArrayList<>();
                        childMap = new HashMap<>();
                        vehicleList = new ArrayList<>();

                        new GetMyUnitInfoTask(getUnitInfoAction, token).execute();

                        // Clears the shared logged-out flag in CommonUtilities once a request has
                        // been started.
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        // Without a reachable host, no fetch is started and the current list and
                        // collections stay as they are.
                        String error = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), error, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String error = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), error, false);
                }

                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry. Because this fragment was added and other screens
                // were added over it with hide, popping from a child screen brings this one back
                // with its state.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });
    }

    /**
     * Converts dp to pixels using the display density and rounds half up. For example, 15 dp at
     * density 1.5 gives 22.5 + 0.5 = 23 px, and 10 dp at density 3 gives 30.5, truncated to 30.
     */
    public int dpToPx(float dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }

    /**
     * Wires the add-resident and edit-contact buttons of a group header. The listeners read
     * unitId, unitStatus, masterTenantExist, myRole and contactJson when clicked, so they always
     * pass the latest fetched values.
     */
    public void setupRowActions(ImageView actionAdd, ImageView actionEdit, ImageView actionClose, int groupPosition) {
        actionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Add-resident screen gets the unit id, current occupancy code, master-tenant flag
                // and the caller's role as string arguments.
                currentFragment = new AddResidentFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", myRole);

                currentFragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // This fragment is hidden rather than replaced, so its views and collections
                // survive and it shows again when the back stack is popped.
                transaction.hide(MyUnitResidentsListFragmentNew.this);
                transaction.add(R.id.frame_container, currentFragment);
                // Named with the literal class name, which equals TAG's value, so it matches the
                // names used by the other transactions here.
                transaction.addToBackStack("MyUnitResidentsListFragmentNew");
                transaction.commit();
            }
        });

        actionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Contact edit screen receives the raw Contact JSON from the last fetch plus TAG
                // as both FRAGMENT_FROM and FRAGMENT_FROM_ROOT.
                currentFragment = new ContactNumberAddEditFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", myRole);
                args.putString("FRAGMENT_FROM", TAG);
                args.putString("FRAGMENT_FROM_ROOT", TAG);
                args.putString("contact", contactJson);

                currentFragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(MyUnitResidentsListFragmentNew.this);
                transaction.add(R.id.frame_container, currentFragment);
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        });
    }

    /**
     * Binds an occupancy spinner whose positions 0, 1 and 2 map to the codes "O", "R" and "V". The
     * listener turns a selection into a status update, asking for confirmation before switching to
     * vacant. Calling setAdapter at the end triggers a selection event of its own, which the
     * previousStatus comparison treats as no change.
     */
    public void setupOccupancySpinner(final Spinner occupancySpinner) {
        // Labels come from string resources in the same order as the index-to-code mapping in the
        // listener; reordering them would send the wrong code.
        final String[] OCCUPANCY_OPTIONS = new String[3];
        OCCUPANCY_OPTIONS[0] = getResources().getString(R.string.txt_owner);
        OCCUPANCY_OPTIONS[1] = getResources().getString(R.string.txt_rental);
        OCCUPANCY_OPTIONS[2] = getResources().getString(R.string.txt_vacant);

        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "position: " + i);

                // selectedStatus is reset to previousStatus, which is then assigned back to
                // itself, so previousStatus keeps the last accepted status. For example, with
                // previousStatus "O" and position 1 chosen, selectedStatus ends as "R" while
                // previousStatus stays "O", so an update is sent.
                selectedStatus = previousStatus;
                if(spinnerEventCount >= 0) {
                    previousStatus = selectedStatus;
                    spinnerChanged = true;
                    if (i == 0)
                        selectedStatus = "O";
                    if(i == 1)
                        selectedStatus = "R";
                    if(i == 2)
                        selectedStatus = "V";
                }

                spinnerEventCount++;

                if(spinnerChanged) {
                    // Choosing Vacant goes through a confirmation dialog, unless the header
                    // binding has just cleared showVacantConfirm because the server already
                    // reports vacant. In that case nothing is sent and the flag is restored for
                    // the next user choice.
                    if (selectedStatus.equalsIgnoreCase("V")) {
                        if (showVacantConfirm) {
                            final View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_unit_to_vacant,null);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setView(dialogLayout);
                            builder.setCancelable(false);

                            Button yesBtn = (Button) dialogLayout.findViewById(R.id.btn_continue);
                            Button noBtn = (Button) dialogLayout.findViewById(R.id.btn_cancel);
                            LinearLayout layoutRoot = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);

                            // Rounded dialog and button backgrounds are applied only on API 21 and
                            // above; older versions keep the layout's own backgrounds.
                            if (Build.VERSION.SDK_INT >= 21) {
                                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                                yesBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
                                noBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
                            }

                            yesBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                        if (CommonUtilities.isHostReachable()) {
                                            Log.d(TAG, "here1");
                                            // Sends "V" for this unit, then dismisses the dialog
                                            // and starts a fresh fetch. The fetch replaces the
                                            // adapter, so the header is rebound from the server's
                                            // reported status.
                                            new UpdtUnitStatusTask(updateStatusAction, token, unitId, selectedStatus).execute();

                                            CommonUtilities.loggedOutFlag = false;

                                            dialog.dismiss();
                                            loadMyUnitInfo();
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
                            });

                            // The window background is made transparent so the custom layout's own
                            // background defines the dialog's shape.
                            dialog = builder.create();
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.show();

                            // Set after show(), which still works because it is a plain view click
                            // listener on the inflated layout.
                            noBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();

                                    // Moves the spinner back to the last accepted status; a
                                    // previousStatus other than O, R or V falls back to position
                                    // 0.
                                    int selectedIndex = 0;
                                    if (previousStatus.equals("O")) {
                                        selectedIndex = 0;
                                    } else if (previousStatus.equals("R")) {
                                        selectedIndex = 1;
                                    } else if (previousStatus.equals("V")) {
                                        selectedIndex = 2;
                                    }

                                    // This setSelection fires onItemSelected again. For example,
                                    // with previousStatus "O" it selects position 0, giving
                                    // selectedStatus "O", which equals previousStatus, so no
                                    // request is sent.
                                    occupancySpinner.setSelection(selectedIndex);
                                }
                            });
                        }
                        else {
                            showVacantConfirm = true;
                        }
                    }
                    else {
                        Log.d(TAG, "prevstatus: " + previousStatus + " selectedstatus: " + selectedStatus);

                        // An update is sent only when the choice differs from previousStatus, so
                        // programmatic selections that match the current status produce no
                        // request.
                        if (!previousStatus.equalsIgnoreCase(selectedStatus)) {
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isHostReachable()) {
                                    // previousStatus is advanced before the task runs, so picking
                                    // the same option again right away sends nothing more.
                                    previousStatus = selectedStatus;
                                    Log.d(TAG, "here2");

                                    new UpdtUnitStatusTask(updateStatusAction, token, unitId, selectedStatus).execute();

                                    // The fetch is started right after the update task. With
                                    // AsyncTask's default serial execute(), the update request
                                    // runs before the fetch's background work.
                                    loadMyUnitInfo();

                                    CommonUtilities.loggedOutFlag = false;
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
                    }


                    // unitStatus takes the chosen code even when no request was sent (dialog
                    // pending, network error); the next successful fetch overwrites it with the
                    // server's value.
                    unitStatus = selectedStatus;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, OCCUPANCY_OPTIONS) {
        };

        // The closed spinner uses the app's own item layout, while the open list uses the
        // platform's standard dropdown row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        occupancySpinner.setAdapter(adapter);
    }

    /**
     * Two-level adapter: group entries are the maps in parentList, each with a groupTitle, and the
     * rows of a group are childMap's list for that title. The title decides which branch binds a
     * row (resident, contact or vehicle) and how the header is set up.
     */
    public class MyUnitResidentAndContactAdapter extends BaseExpandableListAdapter
    {
        /**
         * Child rows are cached per "group-child" key and convertView is ignored, so each position
         * keeps its own inflated view for the adapter's lifetime. A new adapter is created for
         * each fetch, so the cache starts empty after every reload.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        // Image loading progress bar
        private HashMap<String, ProgressBar> photoProgressBars = new HashMap<>();

        /** Image loader class */
        private ImageLoader imageLoader;

        /** Parent list with all group items with details */
        private ArrayList<HashMap<String, Object>> parentList;

        /** Child list with all child items for each parent item */
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;

        // Activity hosting the list
        private Activity activity;

        // LayoutInflater to instantiate views
        private LayoutInflater inflater = null;

        //Custom viewholder class to hold group items view
        private class ViewHolderTier1
        {
            private LinearLayout groupLayout;
            private TextView titleText;
            private Spinner occupancySpinner;
            private ImageView addResidentButton;
            private ImageView editContactButton;
            private ImageView navigationButton;
        }

        //Custom viewholder class to hold child items view
        private class ViewHolderTier2
        {
            CircleImageView photo;
            ProgressBar photoProgress;
            TextView nameText;
            TextView relationText;
            TextView statusText;
            TextView vehicleNoText;
            TextView vehicleTypeText;
            TextView parkingLotText;
            TextView accessCardText;
            TextView uhfStickerText;
            TextView mobileAppUsersText;
            TextView enableText;
            LinearLayout residentLayout;
            RelativeLayout noResidentLayout;
            LinearLayout contactLayout;
            LinearLayout vehicleLayout;
            LinearLayout uhfStickerLayout;
            LinearLayout mobileAppUsersLayout;
        }

        /** Constructor of the class */
        public MyUnitResidentAndContactAdapter(Activity activity, ArrayList<HashMap<String, Object>> parentList, HashMap<String, ArrayList<HashMap<String, Object>>> childMap)
        {
            // Both collections are kept by reference, not copied, so later changes to the
            // fragment's lists show up here until a new adapter replaces this one.
            this.parentList = parentList;
            this.childMap = childMap;
            this.activity = activity;
            imageLoader = ImageLoader.getInstance();

            // The inflater is obtained only when an activity is given; both view methods use it to
            // inflate new rows.
            if(this.activity != null) {
                inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(TAG, "parentlist: "+this.parentList+" childlist: "+this.childMap);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition)
        {
            // Child ids are plain positions; with hasStableIds false the list does not rely on
            // them across data changes.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // To attach an Id to the view, so that they can reused next time
            String mapKey = groupPosition + "-" + childPosition;

            //Get the child information with the group & child positions
            HashMap<String, Object> child = getChild(groupPosition, childPosition);

            // Resident rows use capitalized keys, contact rows lowercase keys and vehicle rows
            // camelCase keys. Keys of the other kinds come out null and are read only in the
            // branch that matches the group title.
            String photo = (String) child.get("Photo");
            String gender = (String) child.get("Sex");
            String name = (String) child.get("Name");

            String relation = (String) child.get("UnitRelationship");
            String status = (String) child.get("Status");

            String contactId = (String) child.get("contactId");
            String priority = (String) child.get("priority");
            String contactName = (String) child.get("name");
            String contactMobile = (String) child.get("mobile");

            String parkingLot = (String) child.get("parkingLot");
            String vehicleType = (String) child.get("vehicleType");
            String vehicleNo = (String) child.get("vehicleNo");
            String accessNo = (String) child.get("accessNo");
            String usingLPR = (String) child.get("usingLPR");
            String usingRFID = (String) child.get("usingRFID");
            String usingBLE = (String) child.get("usingBLE");
            String rfidNo = (String) child.get("rfidNo");
            String enable = (String) child.get("enable");
            String mobileUserCount = (String) child.get("mobileUserCount");

            String title = (String) getGroup(groupPosition).get("groupTitle");

            ViewHolderTier2 holder;

            // The per-position cache takes the place of convertView recycling; a cached row is
            // rebound with the current data on every call.
            View rowView = viewCache.get(mapKey);

            try {
                if (rowView == null) {
                    holder = new ViewHolderTier2();

                    rowView = inflater.inflate(R.layout.list_my_unit_resident_item_new, null);

                    holder.photo = (CircleImageView) rowView.findViewById(R.id.img_photo);
                    holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                    holder.nameText = (TextView) rowView.findViewById(R.id.tv_name);
                    holder.relationText = (TextView) rowView.findViewById(R.id.tv_relationship);
                    holder.statusText = (TextView) rowView.findViewById(R.id.tv_status);

                    holder.residentLayout = (LinearLayout) rowView.findViewById(R.id.innerContainer);
                    holder.noResidentLayout = (RelativeLayout) rowView.findViewById(R.id.rl_no_resident);

                    holder.contactLayout = (LinearLayout) rowView.findViewById(R.id.ll_child1);

                    holder.vehicleLayout = (LinearLayout) rowView.findViewById(R.id.ll_child2);
                    holder.vehicleNoText = (TextView) rowView.findViewById(R.id.tv_vehicle_no);
                    holder.vehicleTypeText = (TextView) rowView.findViewById(R.id.tv_vehicle_type);
                    holder.parkingLotText = (TextView) rowView.findViewById(R.id.tv_parking_lot_no);
                    holder.accessCardText = (TextView) rowView.findViewById(R.id.tv_access_card);
                    holder.uhfStickerText = (TextView) rowView.findViewById(R.id.tv_uhf_sticker_no);
                    holder.mobileAppUsersText = (TextView) rowView.findViewById(R.id.tv_mobile_app_users);
                    holder.enableText = (TextView) rowView.findViewById(R.id.tv_enable);

                    holder.uhfStickerLayout = (LinearLayout) rowView.findViewById(R.id.ll_uhf_sticker_no);
                    holder.mobileAppUsersLayout = (LinearLayout) rowView.findViewById(R.id.ll_mobile_app_users);

                    rowView.setTag(holder);
                    viewCache.put(mapKey, rowView);
                }
                else {
                    holder = (ViewHolderTier2) rowView.getTag();
                }

                //img photo logic
                holder.photo.setTag(mapKey);
                photoProgressBars.put(mapKey, holder.photoProgress);

                // In the resident group, an empty name or relation marks the placeholder row built
                // by the fetch when the unit has no residents, and shows the no-resident layout
                // instead.
                if(title.equalsIgnoreCase(getResources().getString(R.string.txt_resident))) {
                    if (!name.equalsIgnoreCase("") && !relation.equalsIgnoreCase("")) {
                        holder.residentLayout.setVisibility(View.VISIBLE);
                        holder.noResidentLayout.setVisibility(View.GONE);

                        holder.contactLayout.setVisibility(View.VISIBLE);
                        holder.vehicleLayout.setVisibility(View.GONE);

                        // A non-empty photo string is loaded asynchronously by Universal Image
                        // Loader. Otherwise a default picture is chosen by gender: "M" or any
                        // unknown value gives the male image, "F" the female one.
                        if (!photo.equals("")) {
                            imageLoader.displayImage(photo, holder.photo);
                        }
                        else {
                            if (gender.equals("M")) {
                                holder.photo.setImageResource(R.drawable.default_photo_male_user);
                            } else if (gender.equals("F")) {
                                holder.photo.setImageResource(R.drawable.default_photo_female_user);
                            } else {
                                holder.photo.setImageResource(R.drawable.default_photo_male_user);
                            }
                        }

                        // Status codes map to labels: "A" active; "PA" or "P" pending activation;
                        // "PR" pending approval; "R" rejected. Any other code hides the status
                        // text.
                        if (status.equalsIgnoreCase("A")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_active));
                            holder.statusText.setText(getResources().getString(R.string.txt_active));
                            holder.statusText.setVisibility(View.VISIBLE);
                        }
                        else if (status.equalsIgnoreCase("PA") || status.equalsIgnoreCase("P")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                            holder.statusText.setText(getResources().getString(R.string.txt_pending_activation));
                            holder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equalsIgnoreCase("PR")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                            holder.statusText.setText(getResources().getString(R.string.txt_pending_approval));
                            holder.statusText.setVisibility(View.VISIBLE);
                        }
                        else if (status.equalsIgnoreCase("R")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                            holder.statusText.setText(getResources().getString(R.string.txt_pending_rejected));
                            holder.statusText.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.statusText.setVisibility(View.GONE);
                        }

                        holder.nameText.setText(name);

                        // A relation matching none of these English values leaves the relation
                        // text empty.
                        String convertedRelation = "";

                        if (relation.equalsIgnoreCase("Owner"))
                            convertedRelation = activity.getResources().getString(R.string.txt_owner);
                        else if (relation.equalsIgnoreCase("Family"))
                            convertedRelation = activity.getResources().getString(R.string.txt_family);
                        else if (relation.equalsIgnoreCase("Friend"))
                            convertedRelation = activity.getResources().getString(R.string.txt_friend);
                        else if (relation.equalsIgnoreCase("Tenant"))
                            convertedRelation = activity.getResources().getString(R.string.txt_tenant);
                        else if (relation.equalsIgnoreCase("Master Tenant"))
                            convertedRelation = activity.getResources().getString(R.string.txt_master_tenant);
                        else if (relation.equalsIgnoreCase("Tenant's Family"))
                            convertedRelation = activity.getResources().getString(R.string.txt_tenant_family);
                        else if (relation.equalsIgnoreCase("Tenant's Friend"))
                            convertedRelation = activity.getResources().getString(R.string.txt_tenant_friend);
                        else if (relation.equalsIgnoreCase("Maid"))
                            convertedRelation = activity.getResources().getString(R.string.txt_maid);
                        holder.relationText.setText(convertedRelation);
                    }
                    else {
                        holder.residentLayout.setVisibility(View.GONE);
                        holder.noResidentLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if(title.equalsIgnoreCase(getResources().getString(R.string.txt_contact_no))) {
                    // Contact rows reuse the resident layout: the icon comes from the priority,
                    // the name goes in the name field and the mobile number in the relation field.
                    holder.contactLayout.setVisibility(View.VISIBLE);
                    holder.vehicleLayout.setVisibility(View.GONE);

                    // Builds a drawable name from the priority, for example priority "2" looks up
                    // icn_contact2. getIdentifier returns 0 when no such drawable exists, and a
                    // non-numeric priority throws NumberFormatException, which the catch below
                    // swallows.
                    int resIcn = getResources().getIdentifier("icn_contact" + Integer.parseInt(priority), "drawable", getActivity().getPackageName());

                    holder.photo.setImageResource(resIcn);
                    holder.nameText.setText(contactName);
                    holder.relationText.setText(contactMobile);
                }
                else if(title.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))) {
                    holder.contactLayout.setVisibility(View.GONE);
                    holder.vehicleLayout.setVisibility(View.VISIBLE);

                    holder.photo.setImageResource(R.drawable.icn_car);

                    holder.vehicleNoText.setText(vehicleNo);

                    String strVehicleType = "";

                    // Known type codes get a localized label after ": "; any other code shows only
                    // ": ".
                    switch (vehicleType) {
                        case "CAR":
                            strVehicleType = ": " + getResources().getString(R.string.txt_car);
                            break;

                        case "MOTORCYCLE":
                            strVehicleType = ": " + getResources().getString(R.string.txt_motorcycle);
                            break;

                        case "LORRY":
                            strVehicleType = ": " + getResources().getString(R.string.txt_lorry);
                            break;

                        case "VAN":
                            strVehicleType = ": " + getResources().getString(R.string.txt_van);
                            break;

                        default:
                            strVehicleType = ": ";
                            break;
                    }

                    holder.vehicleTypeText.setText(strVehicleType);

                    // Empty parking lot, access card and sticker values are shown as ": -".
                    if (parkingLot.equalsIgnoreCase(""))
                        holder.parkingLotText.setText(": -");
                    else
                        holder.parkingLotText.setText(": " + parkingLot);

                    // The sticker row is made visible only when usingRFID is "Y", and its number
                    // follows the same ": -" rule.
                    if(usingRFID.equalsIgnoreCase("Y")) {
                        holder.uhfStickerLayout.setVisibility(View.VISIBLE);

                        if(rfidNo.equalsIgnoreCase(""))
                            holder.uhfStickerText.setText(": -");
                        else
                            holder.uhfStickerText.setText(": " + rfidNo);
                    }

                    if(accessNo.equalsIgnoreCase(""))
                        holder.accessCardText.setText(": -");
                    else
                        holder.accessCardText.setText(": " + accessNo);

                    // The mobile-app-users row is made visible only when usingBLE is "Y". The
                    // count chooses the wording: "0" gives ": -", "1" gives ": 1" plus the
                    // singular word, and "3" gives ": 3" plus the plural word.
                    if(usingBLE.equalsIgnoreCase("Y")) {
                        holder.mobileAppUsersLayout.setVisibility(View.VISIBLE);

                        String mobileCount = ": -";
                        if (Integer.parseInt(mobileUserCount) > 0) {
                            if (Integer.parseInt(mobileUserCount) > 1)
                                mobileCount = ": " + mobileUserCount + " " + getResources().getString(R.string.txt_users);
                            else
                                mobileCount = ": " + mobileUserCount + " " + getResources().getString(R.string.txt_user);
                        }

                        holder.mobileAppUsersText.setText(mobileCount);
                    }

                    // Only "Y", in any case, counts as enabled; any other value, including empty,
                    // shows the disabled label.
                    String finalEnable = getResources().getString(R.string.txt_disabled);

                    if(enable.equalsIgnoreCase("Y"))
                        finalEnable = getResources().getString(R.string.txt_enabled);

                    holder.enableText.setText(": " + finalEnable);
                }
            }
            catch (Exception e) {}

            return rowView;
        }

        @Override
        public int getChildrenCount(final int groupPosition)
        {
            // Looks up the group's rows by its title in childMap; the count drives how many times
            // getChildView is called for that group.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(final int groupPosition)
        {
            return parentList.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return parentList.size();
        }

        @Override
        public long getGroupId(final int groupPosition)
        {
            return groupPosition;
        }

        private final int[] emptyStateSet = {};
        private final int[] expandedStateSet = {android.R.attr.state_expanded};
        private final int[][] stateSets = new int[][] {emptyStateSet, expandedStateSet};

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            //Get group item for given group position
            HashMap<String, Object> group = getGroup(groupPosition);
            //Get the child count under the group
            int childCount = getChildrenCount(groupPosition);

            //Get group title
            String title = (String) group.get("groupTitle");

            try {
                ViewHolderTier1 holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_my_unit_resident_parent, null);

                    holder = new ViewHolderTier1();

                    holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
                    holder.titleText = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    holder.occupancySpinner = (Spinner) convertView.findViewById(R.id.spin_occupancy);
                    holder.addResidentButton = (ImageView) convertView.findViewById(R.id.iv_add_resident);
                    holder.editContactButton = (ImageView) convertView.findViewById(R.id.iv_edit_contact);
                    holder.navigationButton = (ImageView) convertView.findViewById(R.id.iv_navigation);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolderTier1) convertView.getTag();
                }

                // The listener is replaced on every bind so it captures the current groupPosition
                // and holder. It flips the shared groupOpen flag and collapses or expands this
                // group to match.
                holder.navigationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "isopen: "+groupOpen);

                        if(groupOpen) {
                            groupOpen = false;
                            holder.navigationButton.setImageResource(R.drawable.ic_navigation_more_horiz);

                            residentsListView.collapseGroup(groupPosition);
                        }
                        else {
                            groupOpen = true;
                            holder.navigationButton.setImageResource(R.drawable.ic_navigation_more_vert);

                            residentsListView.expandGroup(groupPosition);
                        }
                    }
                });

                // Rebinds the add and edit listeners on every header bind.
                setupRowActions(holder.addResidentButton, holder.editContactButton, holder.navigationButton, groupPosition);

                // The resident group's header shows the occupancy-status label with the spinner
                // and add button instead of its group title.
                if (title.equalsIgnoreCase(getResources().getString(R.string.txt_resident))) {
                    holder.titleText.setText(getResources().getString(R.string.txt_occupancy_status));
                    holder.occupancySpinner.setVisibility(View.VISIBLE);
                    holder.addResidentButton.setVisibility(View.VISIBLE);
                    holder.editContactButton.setVisibility(View.GONE);

                    setupOccupancySpinner(holder.occupancySpinner);

                    // Only RESIDENTOWNER users get an enabled spinner and add button. When the
                    // unit is vacant the add button is also hidden, while the spinner stays
                    // enabled so the owner can leave the vacant state.
                    if(userType.equalsIgnoreCase("RESIDENTOWNER")) {
                        holder.occupancySpinner.setEnabled(true);

                        holder.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background3_with_arrow));

                        if(unitStatus.equalsIgnoreCase("V")) {
                            holder.addResidentButton.setVisibility(View.GONE);
                            holder.addResidentButton.setEnabled(false);
                            holder.occupancySpinner.setEnabled(true);

                            holder.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background3_with_arrow));
                        }
                        else {
                            holder.addResidentButton.setEnabled(true);
                        }
                    }
                    else {
                        holder.occupancySpinner.setEnabled(false);

                        holder.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background2));

                        holder.addResidentButton.setEnabled(false);
                    }
                }
                else {
                    holder.occupancySpinner.setVisibility(View.GONE);
                    holder.addResidentButton.setVisibility(View.GONE);
                    holder.editContactButton.setVisibility(View.VISIBLE);

                    if(userType.equalsIgnoreCase("RESIDENTOWNER")) {
                        holder.editContactButton.setEnabled(true);
                    }
                    else {
                        holder.editContactButton.setEnabled(false);
                    }

                    if(title.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))) {
                        holder.editContactButton.setVisibility(View.GONE);
                    }

                    holder.titleText.setText(title);
                }

                // Seeds previousStatus from the current status before the spinner is set, so the
                // listener call caused by setSelection compares equal and sends nothing.
                previousStatus = unitStatus;

                // The spinner position is set from unitStatus on every header bind, including
                // headers whose spinner is hidden. The "O" case also bumps spinnerEventCount, and
                // the "V" case clears showVacantConfirm so the resulting selection event skips the
                // dialog.
                if(unitStatus.equalsIgnoreCase("O")) {
                    holder.occupancySpinner.setSelection(0);

                    spinnerEventCount++;
                }

                if(unitStatus.equalsIgnoreCase("R")) {
                    holder.occupancySpinner.setSelection(1);
                }

                if(unitStatus.equalsIgnoreCase("V")) {
                    holder.occupancySpinner.setSelection(2);

                    showVacantConfirm = false;
                }
            }
            catch (Exception e) {}

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are positions and every fetch rebuilds the data, so ids are not declared stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition)
        {
            // Children must be selectable for the list's OnChildClickListener to fire.
            return true;
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Same lookup as getChildrenCount, by the group's title, then by row position.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }
    }

    /**
     * Sends one occupancy change for the unit: action, token, unit id as iPropertyId and the new
     * code as sUnitStatus. onPostExecute does nothing with the reply, so the screen reflects the
     * change only through the fetch started alongside it.
     */
    private class UpdtUnitStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String propertyId;
        private final String unitStatus;

        UpdtUnitStatusTask(String action, String token, String propertyId, String unitStatus) {
            this.action = action;
            this.token = token;
            this.propertyId = propertyId;
            this.unitStatus = unitStatus;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These puts run on the background thread and write to the fragment's shared
            // requestParams.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPropertyId", this.propertyId);
            requestParams.put("sUnitStatus", unitStatus);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean gives true only for the text "true" in any case, so any other
            // value of the success field counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is made non-cancelable with a transparent window. Its content is set
            // after show(), because ProgressDialog installs its own default content when it is
            // first shown and this call replaces it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * This sets five new empty lists and starts a fresh fetch. Without a network, or when
     * ensureEmulatorCheck fails, it only shows a message and the lists keep their data.
     */
    public void loadMyUnitInfo() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // New collections are created rather than cleared, so the adapter still on screen
                // keeps its old lists until onPostExecute installs a new adapter over these.
                groupList = new ArrayList<>();
                childMap = new HashMap<>();
                residentList = new ArrayList<>();
                contactList = new ArrayList<>();
                vehicleList = new ArrayList<>();

                new GetMyUnitInfoTask(getUnitInfoAction, token).execute();

                CommonUtilities.loggedOutFlag = false;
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
     * Fetches the unit's residents, contacts and vehicles in one request. doInBackground fills the
     * fragment's collections, and onPostExecute installs the adapter, expands every group and
     * wires group and row clicks.
     */
    private class GetMyUnitInfoTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;

        /**
         * Shadows the fragment's unitStatus so the background thread does not write the field the
         * spinner logic reads; it is copied over in onPostExecute.
         */
        private String unitStatus;

        GetMyUnitInfoTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the action and token are set for this request; any other keys left in
            // requestParams from earlier requests are sent as well.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // data must be a JSON array. For each element, unit-level values and the Resident,
            // Contact and Vehicle arrays are read, and each array becomes rows plus at most one
            // group entry per element.
            if (success) {
                try {
                    String data = response.get("data").toString();

                    dataArray = new JSONArray(data);

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        // Overwritten for each element, so with several elements the last one's
                        // unit status, role and master-tenant flag are kept.
                        unitStatus = c.getString("unitStatus");

                        myRole = c.getString("myRole");
                        masterTenantExist = c.getString("masterTenantExist");

                        // org.json's getString turns a JSON null into the text "null", which is
                        // why the check compares against that string rather than testing for null.
                        String obtainedResident = c.getString("Resident");
                        if(!obtainedResident.equalsIgnoreCase("null")) {
                            residentJson = c.getString("Resident");

                            JSONArray resJson = new JSONArray(residentJson);
                            // Storing each json item in variable
                            for (int j = 0; j < resJson.length(); j++) {

                                JSONObject rd = resJson.getJSONObject(j);

                                residentId = rd.getString("residentId");
                                profileId = rd.getString("profileId");
                                residentName = rd.getString("name");
                                email = rd.getString("email");
                                gender = rd.getString("gender");
                                photo = rd.getString("photo");

                                relation = rd.getString("relation");
                                // The relation is converted by CommonString.getRoleDisplayName
                                // before being stored, so the adapter and the profile screen
                                // receive the converted value.
                                relation = CommonString.getRoleDisplayName(relation);

                                residentStatus = rd.getString("status");
                                activationCode = rd.getString("activationCode");

                                HashMap<String, Object> resMap = new HashMap<>();
                                // The photo is stored under both "photo" and "Photo": the adapter
                                // reads "Photo" and the row-click handler reads "photo".
                                resMap.put("UserId", residentId);
                                resMap.put("Name", residentName);
                                resMap.put("profileId", profileId);
                                resMap.put("UnitRelationship", relation);
                                resMap.put("email", email);
                                resMap.put("photo", photo);

                                resMap.put("Sex", gender);
                                resMap.put("ActivationCode", activationCode);
                                resMap.put("Status", residentStatus);
                                resMap.put("Photo", photo);

                                residentList.add(resMap);
                            }

                            // An empty Resident array adds no resident group, whereas a JSON null
                            // Resident value produces the placeholder row and group below.
                            if (resJson.length() > 0) {
                                HashMap<String, Object> resMapGroup = new HashMap<>();

                                String groupTitle = getResources().getString(R.string.txt_resident);

                                resMapGroup.put("groupTitle", groupTitle);

                                groupList.add(resMapGroup);


                                // Group tier 2 here -- Resident
                                childMap.put(groupTitle, residentList);
                            }
                        }
                        else {
                            // Placeholder row shown when the unit has no resident
                            HashMap<String, Object> resMap = new HashMap<>();
                            resMap.put("UserId", "");
                            resMap.put("Name", "");
                            resMap.put("profileId", profileId);
                            resMap.put("email", email);
                            resMap.put("photo", photo);

                            resMap.put("UnitRelationship", "");
                            resMap.put("Sex", "");
                            resMap.put("ActivationCode", "");
                            resMap.put("Status", "");
                            resMap.put("Photo", "");

                            residentList.add(resMap);

                            if (residentList.size() > 0) {
                                HashMap<String, Object> resMapGroup = new HashMap<>();

                                String groupTitle = getResources().getString(R.string.txt_resident);

                                resMapGroup.put("groupTitle", groupTitle);

                                groupList.add(resMapGroup);


                                // Group tier 2 here -- Resident
                                childMap.put(groupTitle, residentList);
                            }
                        }

                        // Group tier 1 here -- Contact No
                        String obtainedContact = c.getString("Contact");
                        if(!obtainedContact.equalsIgnoreCase("null")) {
                            contactJson = c.getString("Contact");

                            JSONArray conJson = new JSONArray(contactJson);
                            // Storing each json item in variable
                            for (int j = 0; j < conJson.length(); j++) {

                                JSONObject con = conJson.getJSONObject(j);

                                // The first contact (index 0) gets an empty contactId; later
                                // contacts take theirs from the JSON.
                                if(j > 0)
                                    contactId = con.getString("contactId");
                                else
                                    contactId = "";
                                priority = con.getString("priority");
                                contactName = con.getString("name");
                                contactMobile = con.getString("mobile");

                                HashMap<String, Object> conMap = new HashMap<>();
                                conMap.put("contactId", contactId);
                                conMap.put("priority", priority);
                                conMap.put("name", contactName);
                                conMap.put("mobile", contactMobile);

                                contactList.add(conMap);
                            }

                            // The contact group is added only when the array has at least one
                            // entry, and childMap's entry points to the shared contactList.
                            if (conJson.length() > 0) {
                                HashMap<String, Object> resMapGroup = new HashMap<>();

                                String groupTitle = getResources().getString(R.string.txt_contact_no);

                                resMapGroup.put("groupTitle", groupTitle);

                                groupList.add(resMapGroup);


                                // Group tier 2 here -- Contact No
                                childMap.put(groupTitle, contactList);
                            }
                        }

                        // Group tier 1 here -- Car Park Access
                        String obtainedVehicle = c.getString("Vehicle");

                        // Vehicles are nested two levels deep: each outer entry carries
                        // totalMobileUser and its own Vehicle array, and every inner vehicle
                        // becomes one row in vehicleList.
                        if(!obtainedVehicle.equalsIgnoreCase("null")) {
                            vehicleJson = c.getString("Vehicle");

                            JSONArray carJson = new JSONArray(vehicleJson);
                            // Storing each json item in variable
                            for (int j = 0; j < carJson.length(); j++) {

                                JSONObject car = carJson.getJSONObject(j);

                                totalMobileUser = car.getString("totalMobileUser");

                                String nestedVehicle = car.getString("Vehicle");

                                if(!nestedVehicle.equalsIgnoreCase("null")) {
                                    nestedVehicleJson = car.getString("Vehicle");

                                    JSONArray nestedCarJson = new JSONArray(nestedVehicleJson);
                                    // Storing each json item in variable

                                    for (int k = 0; k < nestedCarJson.length(); k++) {
                                        JSONObject nestedCar = nestedCarJson.getJSONObject(k);

                                        String vehicleId = nestedCar.getString("vehicleId");
                                        String parkingLot = nestedCar.getString("parkingLot");
                                        String vehicleType = nestedCar.getString("vehicleType");
                                        String vehicleNo = nestedCar.getString("vehicleNo");
                                        String accessNo = nestedCar.getString("accessNo");
                                        String usingLPR = nestedCar.getString("usingLPR");
                                        String usingRFID = nestedCar.getString("usingRFID");
                                        String usingBLE = nestedCar.getString("usingBLE");
                                        String rfidNo = nestedCar.getString("rfidNo");
                                        String enable = nestedCar.getString("enable");

                                        String mobileUser = nestedCar.getString("mobileUser");

                                        // The mobile-user count is the length of the mobileUser
                                        // array; a JSON null leaves the count at "0" and stores an
                                        // empty string as mobileUser.
                                        String mobileUserCount = "0";

                                        if(!mobileUser.equalsIgnoreCase("null")) {
                                            mobileUser = nestedCar.getString("mobileUser");

                                            JSONArray mobileJson = new JSONArray(mobileUser);

                                            mobileUserCount = String.valueOf(mobileJson.length());
                                        }
                                        else {
                                            mobileUser = "";
                                        }

                                        HashMap<String, Object> carMap = new HashMap<>();
                                        carMap.put("vehicleId", vehicleId);
                                        carMap.put("parkingLot", parkingLot);
                                        carMap.put("vehicleType", vehicleType);
                                        carMap.put("vehicleNo", vehicleNo);
                                        carMap.put("accessNo", accessNo);
                                        carMap.put("usingLPR", usingLPR);
                                        carMap.put("usingRFID", usingRFID);
                                        carMap.put("usingBLE", usingBLE);
                                        carMap.put("rfidNo", rfidNo);
                                        carMap.put("enable", enable);
                                        carMap.put("mobileUser", mobileUser);
                                        carMap.put("mobileUserCount", mobileUserCount);

                                        vehicleList.add(carMap);
                                    }

                                    // The Car Park Access group is added for the first outer entry
                                    // that has vehicles. Later entries add to the same vehicleList.
                                    if (nestedCarJson.length() > 0 && !childMap.containsKey(getResources().getString(R.string.txt_car_park_access))) {
                                        HashMap<String, Object> resMapGroup = new HashMap<>();

                                        String groupTitle = getResources().getString(R.string.txt_car_park_access);

                                        resMapGroup.put("groupTitle", groupTitle);

                                        groupList.add(resMapGroup);


                                        // Group tier 2 here -- Car Park Access
                                        childMap.put(groupTitle, vehicleList);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissing here also closes the dialog shown by a status update started just before
            // this fetch.
            progressDialog.dismiss();

            // Skips all UI work when the fragment was detached while the request ran, since
            // getResources and the views need an attached fragment.
            if (isAdded()) {
                /**
                 * Updating parsed JSON data into ListView
                 * */
                if (success) {
                    Log.d(TAG, "listtier1: "+groupList+" listtier2: "+childMap);

                    // A fetch with no data elements leaves the task's unitStatus null, and then
                    // the fragment keeps its previous status.
                    if (unitStatus != null)
                        MyUnitResidentsListFragmentNew.this.unitStatus = unitStatus;
                    residentsListView.setVisibility(View.VISIBLE);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    int width = displayMetrics.widthPixels;

                    // Puts the expand indicator 40 to 10 dp from the right edge. For example, on a
                    // screen 1080 px wide at density 3, the bounds are 960 to 1050 px. API 18 and
                    // above use the relative, layout-direction-aware variant.
                    if (Build.VERSION.SDK_INT < 18) {
                        residentsListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        residentsListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    // A new adapter is created over the collections this run just filled, which
                    // also discards the old adapter's row cache.
                    residentAdapter = new MyUnitResidentAndContactAdapter(getActivity(), groupList, childMap);

                    residentsListView.setAdapter(residentAdapter);

                    residentsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // Every group starts expanded, matching groupOpen's initial true value.
                    for(int i=0; i< groupList.size(); i++)
                        residentsListView.expandGroup(i);

                    // Flips the shared groupOpen flag and the navigation icon on a header tap.
                    // Returning false lets ExpandableListView still perform its own expand or
                    // collapse.
                    residentsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                            // Toggle the navigation icon of the group
                            final ImageView navigationButton = (ImageView) view.findViewById(R.id.iv_navigation);

                            Log.d(TAG, "isopen: "+groupOpen);

                            if(groupOpen) {
                                groupOpen = false;
                                navigationButton.setImageResource(R.drawable.ic_navigation_more_horiz);
                            }
                            else {
                                groupOpen = true;
                                navigationButton.setImageResource(R.drawable.ic_navigation_more_vert);
                            }

                            return false;
                        }
                    });

                    residentsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
                            // The row's kind is found from its group's title, the same way the
                            // adapter picks its binding branch.
                            String title = (String) groupList.get(groupPosition).get("groupTitle");

                            if(title.equalsIgnoreCase(getResources().getString(R.string.txt_resident))) {
                                HashMap<String, Object> hm1 = childMap.get(title).get(childPosition);

                                String residentId = (String) hm1.get("UserId");
                                String residentName = (String) hm1.get("Name");
                                String relation = (String) hm1.get("UnitRelationship");
                                String status = (String) hm1.get("Status");
                                String activationCode = (String) hm1.get("ActivationCode");
                                String profileId = (String) hm1.get("profileId");
                                String email = (String) hm1.get("email");
                                String resPhoto = (String) hm1.get("photo");

                                // Only the empty placeholder row is not clickable
                                if (!residentName.equalsIgnoreCase("") || !relation.equalsIgnoreCase("")) {
                                    Log.d(TAG, "hereeee");

                                    currentFragment = new MyUnitResidentProfileFragment();

                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                    Bundle args = new Bundle();
                                    args.putString("USER_ID", residentId);
                                    args.putString("USER_NAME", residentName);
                                    args.putString("USER_RELATION", relation);
                                    args.putString("UNIT_OWNER_RELATION", myRole);
                                    args.putString("USER_STATUS", status);
                                    args.putString("USER_ACTIVATION_CODE", activationCode);
                                    args.putString("UNIT_ID", unitId);
                                    args.putString("PROFILE_ID", profileId);
                                    args.putString("EMAIL", email);
                                    args.putString("PHOTO", resPhoto);

                                    currentFragment.setArguments(args);

                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    // The profile screen is added over this hidden fragment in one
                                    // transaction, so back returns here with the list intact.
                                    transaction.add(R.id.frame_container, currentFragment);
                                    transaction.hide(MyUnitResidentsListFragmentNew.this);
                                    transaction.addToBackStack(TAG);
                                    transaction.commit();
                                }
                            }
                            else if(title.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))) {
                                HashMap<String, Object> hm2 = childMap.get(title).get(childPosition);

                                String vehicleId = (String) hm2.get("vehicleId");

                                currentFragment = new VehicleDetailsFragment();

                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                Bundle args = new Bundle();
                                args.putString("vehicleId", vehicleId);
                                args.putString("FRAGMENT_FROM", TAG);
                                // Passes the single totalMobileUser value kept from parsing,
                                // whichever vehicle was tapped.
                                args.putString("totalMobileUser", totalMobileUser);

                                currentFragment.setArguments(args);

                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.add(R.id.frame_container, currentFragment);
                                transaction.hide(MyUnitResidentsListFragmentNew.this);
                                transaction.addToBackStack(TAG);
                                transaction.commit();
                            }

                            // Returning true marks every child click as handled, including contact
                            // rows, which open nothing.
                            return true;
                        }
                    });
                } else {
                    // A failed fetch hides the list completely rather than leaving the previous
                    // rows visible.
                    residentsListView.setVisibility(View.GONE);
                }
            }
        }
    }
}
