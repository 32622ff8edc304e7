/*
 * Shows the signed-in user's saved favourite visitors in a list. When a row is tapped and
 * confirmed, it sends that favourite's id and the visitor id from the fragment's arguments to the
 * server's update action. onCreate reads the session and the arguments, and onCreateView wires the
 * views and calls loadFavourites. GetMyFavouriteListsTask then fetches and parses the rows and
 * binds them through CustomFavListAdapter. A row tap opens showConfirmDialog, whose yes button
 * calls updateVisitorFavourite; that runs UpdtMyFavouriteListTask, which pops the back stack on
 * success. Both tasks share the params, response and success fields.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteVisitorUpdateExistingFragment extends Fragment {
    private ListView favListView;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noFavLayout;
    private ImageButton backButton;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Rebuilt on every successful load and always constructed over favList itself, so clearing or
     * appending to favList changes what this adapter shows once it is notified.
     */
    private CustomFavListAdapter adapter;

    private SessionManager sessionManager;
    /**
     * Last server reply and its parsed success flag, written by whichever task last ran
     * doInBackground and read back in that task's onPostExecute.
     */
    HashMap<String, Object> response;

    boolean success;
    JSONArray dataArray;
    /**
     * Sent as sAction; GetMyFavouriteListsTask compares its action to this field with ==, so it
     * only parses rows when it is given this same String object, as loadFavourites does.
     */
    private String getListAction = "getMyFavouriteLists";
    private String updateAction = "updtMyFavouriteList";
    private String favouriteId;

    /**
     * Filled from the session in onCreate; token is sent as sToken with every request.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String accessLevel = "";
    /**
     * Raw PERSONAL and VEHICLE strings of the row being parsed; with the fields down to
     * vehicleColor they are scratch space for GetMyFavouriteListsTask and are not reset between
     * rows, so an empty value in one row keeps the previous row's value.
     */
    private String personalJson = "";
    private String vehicleJson = "";

    private String name = "";
    private String gender = "";
    private String photo = "";
    private String mobile = "";
    private String email = "";
    private String nationality = "";
    private String identityType = "";
    private String identityNo = "";

    private String vehicleType = "";
    private String vehicleNo = "";
    private String vehicleColor = "";
    /**
     * Set from the "visitorId" argument and sent as iVisitorId when a favourite is confirmed;
     * stays null if the fragment has no arguments.
     */
    private String visitorId;

    /**
     * Set from the "FRAGMENT_FROM" argument and sent as sType by the update request.
     */
    private String fragmentFrom = "";
    /**
     * Picks the indicator: "first" uses the inline loadingIndicator, any other value the modal
     * progress dialog.
     */
    private String loadMode = "first";

    /**
     * One RequestParams shared by both tasks; each put overwrites its key, and keys put by an
     * earlier request stay in it for later ones.
     */
    RequestParams params = new RequestParams();
    ArrayList<HashMap<String, Object>> favList = new ArrayList<HashMap<String, Object>>();
    Boolean loading = false;

    ImageLoader imageLoader = ImageLoader.getInstance();
    AlertDialog dialog;

    /**
     * Builds a two-button dialog for the tapped favourite that the back key and outside taps
     * cannot close, so only its buttons dismiss it. Its message is txt_update_existing_confirm_msg
     * with the [visitor_name] placeholder replaced by the row's name.
     */
    private void showConfirmDialog(final String fId, String name) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogViewLayout = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogViewLayout);
        dialogBuilder.setCancelable(false);
        LinearLayout rootLayout = (LinearLayout) dialogViewLayout.findViewById(R.id.layout_root);
        Button btnPositive = (Button) dialogViewLayout.findViewById(R.id.btn_positive);
        Button btnNegative = (Button) dialogViewLayout.findViewById(R.id.btn_negative);
        TextView tvMsg = (TextView) dialogViewLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialogViewLayout.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only from Lollipop on; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // A failure while setting texts or the icon is only logged; the dialog is still shown with
        // whatever was set.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_update_existing_confirm_msg).replace("[visitor_name]", name));
        } catch (Exception e) {
            Log.e("FavouriteVisitorUpdateExistingFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window lets the layout's own background be the only visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Sends the update with this row's favourite id and the fragment's visitorId, then closes
        // the dialog through the dialog field, which holds the most recently created dialog.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVisitorFavourite(fId, visitorId);
                dialog.dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_visitor_update_existing, container, false);

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        favListView = (ListView) view.findViewById(R.id.lv_favourite);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noFavLayout = (RelativeLayout) view.findViewById(R.id.rl_no_fav_list);
        emptyText = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);

        // Leaves the screen by popping the back stack and hiding the support action bar; the cast
        // requires the host to be an AppCompatActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
        });

        // A pull to refresh empties favList and notifies the adapter before reloading, because the
        // load task appends to favList; without a network or a reachable host it shows a message
        // instead and keeps the current rows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isHostReachable()){
                        refreshLayout.setRefreshing(true);
                        favList.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        loadFavourites();
                        CommonUtilities.loggedOutFlag = false;
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
                // The swipe spinner is turned off right after the request is started, so loading
                // progress comes from the task's own loader or dialog.
                refreshLayout.setRefreshing(false);
            }
        });
        // First load runs as soon as the views exist, since the task's callbacks touch
        // loadingIndicator, refreshLayout and favListView.
        loadFavourites();
        return view;
    }

    public class CustomFavListAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<ProgressBar> photoProgressBars = new ArrayList<ProgressBar>();
        private ImageLoader imageLoader;

        /**
         * Used with empty from and to arrays, so SimpleAdapter binds nothing itself and getView
         * does all binding; data must really be an ArrayList of HashMaps because of the cast
         * below.
         */
        public CustomFavListAdapter(Context context, List<? extends Map<String, ?>> data,
                                      int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            try {
                // A fresh row view gets its ViewHolder stored as the tag, so recycled views skip
                // the findViewById calls.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_favourite_contact_item, null);
                    holder = new ViewHolder();
                    holder.mobileText = (TextView) convertView
                            .findViewById(R.id.tv_mobile);

                    holder.nameText = (TextView) convertView
                            .findViewById(R.id.tv_name);

                    holder.photoView = (ImageView) convertView
                            .findViewById(R.id.iv_photo);

                    holder.photoProgress = (ProgressBar) convertView
                            .findViewById(R.id.pb_photo);

                    holder.swipeLayout = (SwipeLayout) convertView
                            .findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);
                    // Records the row's progress bar at its position while fewer bars than items
                    // are held; add(position, ...) needs position to be no greater than the
                    // current count.
                    if (photoProgressBars.size() < items.size()) {
                        holder.photoView.setTag(position);
                        photoProgressBars.add(position, holder.photoProgress);
                    }

                }
                else {
                    holder = (ViewHolder) convertView.getTag();

                    // For recycled views a bar is only added in order, when the next free index
                    // equals the position, e.g. holding 3 bars and binding position 3.
                    if (photoProgressBars.size() < items.size()
                            && photoProgressBars.size() == position)
                        photoProgressBars.add(position, holder.photoProgress);
                }

                // The drag edge and swipe listener are attached once per holder, guarded by
                // swipeConfigured, so recycling a view does not stack up listeners.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                if (!holder.swipeConfigured) {
                holder.swipeConfigured = true;
                // The swipe listener only logs each callback.
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onStartOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onHandRelease");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftEdge, int topEdge) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onUpdate");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onStartClose");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorUpdateExistingFragment", "onClose");
                    }
                });
                }
                // Swiping is switched off on every bind, so rows here cannot reveal the bottom
                // wrapper; taps go to the list's item click listener.
                holder.swipeLayout.setSwipeEnabled(false);

                // getItem returns the map at this position in favList; every value is a String put
                // by GetMyFavouriteListsTask under these same keys.
                HashMap<String, Object> resultp = (HashMap<String, Object>) getItem(position);
                final String fId = (String) resultp.get("id");
                final String getName = (String) resultp.get("name");
                final String getGender = (String) resultp.get("gender");
                final String getPhoto = (String) resultp.get("photo");
                final String getMobile = (String) resultp.get("mobile");
                final String getEmail = (String) resultp.get("email");
                final String getNationality = (String) resultp.get("nationality");
                final String getIdentityType = (String) resultp.get("identityType");
                final String getIdentityNo = (String) resultp.get("identityNo");
                final String getVehicleType = (String) resultp.get("vehicleType");
                final String getVehicleNo = (String) resultp.get("vehicleNo");
                final String getVehicleColor = (String) resultp.get("vehicleColor");

                holder.nameText.setText(CommonUtilities.decodeText(getName));
                holder.mobileText.setText(CommonUtilities.decodeText(getMobile));

                String photoUrl = getPhoto;

                // A photo is loaded only when the value is neither the text "null" nor empty,
                // compared case-insensitively; equalsIgnoreCase(null) is always false, so the
                // first test never rejects anything.
                if (!photoUrl.equalsIgnoreCase(null)
                        && !photoUrl.equalsIgnoreCase("null")
                        && !photoUrl.equalsIgnoreCase("")) {

                    // displayImage loads asynchronously, so the view can still be empty right
                    // after this call when nothing is cached.
                    imageLoader.displayImage(photoUrl, holder.photoView);

                    // While empty, a gender placeholder is shown: "F" gets the female image, "M"
                    // and any other value the male image.
                    if (holder.photoView.getDrawable() == null) {
                        if (getGender.equalsIgnoreCase("M")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        } else if (getGender.equalsIgnoreCase("F")) {
                            holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    }
                } else {
                    // With no photo, only "F" gives the female placeholder; every other gender,
                    // including an empty one, gives the male one.
                    if (getGender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        holder.photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                // One second after binding, the holder's photo is shown and its progress bar
                // hidden; the runnable acts on the holder, so it affects whatever row that view
                // shows by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);
            } catch (Exception e) {
                // Any error while binding is logged and the view is returned as far as it was
                // filled.
                Log.e("FavouriteVisitorUpdateExistingFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's child views; swipeConfigured marks that the swipe layout already has
         * its drag edge and listener.
         */
        private class ViewHolder {
            TextView nameText;
            TextView mobileText;
            ImageView photoView;
            ProgressBar photoProgress;
            SwipeLayout swipeLayout;
            boolean swipeConfigured;
        }
    }

    /**
     * Checks the network first and then the host; only if both pass does it start the update with
     * updateAction, the session token and fragmentFrom, otherwise it closes any progress dialog
     * and shows the matching connection message.
     */
    public void updateVisitorFavourite(final String fId, final String vId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                new UpdtMyFavouriteListTask(updateAction, token, fragmentFrom, fId, vId).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Runs before onCreateView, so the token and arguments are ready before the first load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // token, userid, companyid and usertype come from this map; userType must be non-null for
        // the role checks below.
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Without arguments, fragmentFrom stays empty and visitorId stays null, and both are sent
        // that way by the update.
        Bundle bundle = this.getArguments();
        if(bundle!=null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            visitorId = bundle.getString("visitorId");
            Log.d("FavouriteVisitorUpdateExistingFragment", "bundle: " + bundle);
        }

        // Owner and Staff, compared case-insensitively, get accessLevel ADMIN; every other type
        // leaves it empty.
        boolean ownerFlag = userType.equalsIgnoreCase("Owner");
        boolean staffFlag = userType.equalsIgnoreCase("Staff");

        if(ownerFlag || staffFlag){
            accessLevel = "ADMIN";
        }
    }

    /**
     * Same two-step connection check as updateVisitorFavourite; only when both pass is a
     * GetMyFavouriteListsTask started with getListAction and the token.
     */
    public void loadFavourites() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                new GetMyFavouriteListsTask(getListAction, token).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Copies its arguments at construction, so later changes to the fragment's token or visitorId
     * do not affect a task already created.
     */
    public class UpdtMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String favouriteId;
        private final String visitorId;

        UpdtMyFavouriteListTask(String action, String token, String type, String favouriteId, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.favouriteId = favouriteId;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... params2) {
            // Writes five keys into the shared params, overwriting any values left from a list
            // load.
            params.put("sAction", this.action);
            params.put("sToken", this.token);
            params.put("sType", this.type);
            params.put("iFavouriteId", this.favouriteId);
            params.put("iVisitorId", this.visitorId);
            response = webService.sendRequest(params);

            // Boolean.parseBoolean is true only for "true" in any case; "1", "yes" or an empty
            // value all count as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("FavouriteVisitorUpdateExistingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the progress dialog opened in onPreExecute whether or not the update
            // succeeded.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                // On success the screen closes the same way as the back button.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
            else {
                // On failure the list is hidden and the empty layout is shown only when no rows
                // were loaded earlier.
                if (favList.isEmpty()) {
                refreshLayout.setVisibility(View.GONE);
                noFavLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Shows a modal progress dialog for the whole update request; onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Loads the favourites on a background thread. They are appended to favList and bound to the
     * ListView only in onPostExecute.
     */
    public class GetMyFavouriteListsTask extends AsyncTask<Void, Void, Void>{
        WebService webService = new WebService();
        private final String action;
        private final String token;

        /**
         * Filled only on the background thread and handed over in onPostExecute, so favList, which
         * the adapter reads on the main thread, is never changed from the worker.
         */
        private final ArrayList<HashMap<String, Object>> loaded = new ArrayList<HashMap<String, Object>>();

        GetMyFavouriteListsTask(String action, String token){
            this.action = action;
            this.token = token;
        }

        protected Void doInBackground(Void... params2) {
            // Only sAction and sToken are set here; keys put by an earlier update request are sent
            // again.
            params.put("sAction", action);
            params.put("sToken", token);
            response = webService.sendRequest(params);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if (action == getListAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Rows are collected in loaded and appended to favList in onPostExecute,
                        // which never clears it, so every caller that reloads must clear favList
                        // first, as onRefresh does.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);
                            // An empty id keeps the previous row's favouriteId, e.g. rows with ids
                            // 5 and "" give two maps that both carry id 5; PERSONAL and VEHICLE
                            // behave the same way.
                            if (!c.getString("id").equalsIgnoreCase(""))
                                favouriteId = c.getString("id");
                            if (!c.getString("PERSONAL").equalsIgnoreCase(""))
                                personalJson = c.getString("PERSONAL");
                            if (!c.getString("VEHICLE").equalsIgnoreCase(""))
                                vehicleJson = c.getString("VEHICLE");

                            // PERSONAL and VEHICLE hold JSON objects encoded as strings, so each
                            // is parsed again; a missing key in either throws JSONException.
                            if(!personalJson.equalsIgnoreCase("")){
                                JSONObject personalObj = new JSONObject(personalJson);

                                name = personalObj.getString("name");
                                gender = personalObj.getString("gender");
                                photo = personalObj.getString("photo");
                                mobile = personalObj.getString("mobile");
                                email = personalObj.getString("email");
                                nationality = personalObj.getString("nationality");
                                identityType = personalObj.getString("identityType");
                                identityNo = personalObj.getString("identityNo");
                            }

                            if(!vehicleJson.equalsIgnoreCase("")) {
                                JSONObject vehicleObj = new JSONObject(vehicleJson);

                                vehicleType = vehicleObj.getString("vehicleType");
                                vehicleNo = vehicleObj.getString("vehicleNo");
                                vehicleColor = vehicleObj.getString("vehicleColor");
                            }

                            // The keys match the ones getView and the item click listener read
                            // back.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", favouriteId);
                            map.put("name", name);
                            map.put("gender", gender);
                            map.put("photo", photo);
                            map.put("mobile", mobile);
                            map.put("email", email);
                            map.put("nationality", nationality);
                            map.put("identityType", identityType);
                            map.put("identityNo", identityNo);
                            map.put("vehicleType", vehicleType);
                            map.put("vehicleNo", vehicleNo);
                            map.put("vehicleColor", vehicleColor);

                            loaded.add(map);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException ends parsing, but success stays true and the rows already in
                    // loaded are still shown.
                    e.printStackTrace();
                    Log.d("FavouriteVisitorUpdateExistingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FavouriteVisitorUpdateExistingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPreExecute(){
            super.onPreExecute();
            // The inline loader is used for loadMode "first" and the progress dialog otherwise;
            // onPostExecute hides the same one.
            if(loadMode.equalsIgnoreCase("first")){
                CommonUtilities.showLoader(loadingIndicator);
            }else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // Hides whichever indicator onPreExecute showed, even when the fragment is no longer
            // attached.
            if(loadMode.equalsIgnoreCase("first")){
                CommonUtilities.hideLoader(loadingIndicator);
            }else {
                CommonUtilities.dismissProgressDialog();
            }

            // Views are touched only when this check passes. The adapter is also built only while
            // getActivity() is non-null.
            if(isAdded()){
                // On success loaded is appended to favList and the list is shown; a request that
                // reports failure hides the list and shows the empty layout instead.
                if (success) {
                    favList.addAll(loaded);
                    refreshLayout.setVisibility(View.VISIBLE);
                    noFavLayout.setVisibility(View.GONE);

                    try{
                        if(getActivity()!=null) {
                            // A new adapter and click listener replace the previous ones on each
                            // load; the empty from and to arrays leave all binding to getView.
                            adapter = new CustomFavListAdapter(getActivity(), favList,
                                    R.layout.list_single_favourite_contact_item,
                                    new String[]{},
                                    new int[]{});

                            favListView.setAdapter(adapter);
                            favListView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            // A tap reads the favourite id and name at that position and asks for
                            // confirmation before any update is sent.
                            favListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try{
                                        HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
                                        String fId = (String) map.get("id");
                                        String getName = (String) map.get("name");

                                        showConfirmDialog(fId, getName);
                                    } catch(IndexOutOfBoundsException e) {
                                        Log.e("FavouriteVisitorUpdateExistingFragment", "Index out of bound Error :" + e.getMessage());
                                    }

                                }
                            });
                        }
                    }catch (Exception e){
                        Log.e("FavouriteVisitorUpdateExistingFragment", "Error :" + e.getMessage());
                    }

                    // Set back to false after each successful load.
                    loading = false;
                }else{
                    refreshLayout.setVisibility(View.GONE);
                    noFavLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
