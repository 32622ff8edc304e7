/*
 * Shows the signed-in user's visitors page by page from a web service in a swipeable list, and
 * lets the user pick one either to add as a new favourite or to open an update screen for an
 * existing favourite. onCreate reads the session token and arguments, and onCreateView binds the
 * views and wires the listeners. setupListeners ends by calling loadVisitors, which checks
 * connectivity and then starts GetAllMyVisitorsTask; that task parses one page off the UI thread,
 * then appends it to the shared visitorList and builds or refreshes the adapter. The scroll and
 * refresh listeners and both tasks share pageOffset, visitorCount, isLoadingMore, firstLoad,
 * responseMap and requestSucceeded.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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

public class VisitorListingAddNewFragment extends Fragment {

    private SessionManager sessionManager;
    /**
     * Written by whichever task ran last, from its background thread, and read back in
     * GetAllMyVisitorsTask.onPostExecute for the "error" entry.
     */
    HashMap<String, Object> responseMap;
    private TextView noFavContactText;
    /**
     * Sent as sAction, and GetAllMyVisitorsTask also compares its own action to this value before
     * parsing "data" rows.
     */
    private String listAction = "getAllMyVisitors";
    private String addFavouriteAction = "addMyFavouriteList";
    /**
     * Filled in onCreate from the session's user details; of these, only token is sent in the
     * requests shown.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    private SwipeRefreshLayout refreshLayout;
    JSONArray visitorArray;
    private CustomVisitorListAdapter visitorAdapter;
    private AVLoadingIndicatorView loadingIndicator;
    AlertDialog optionsDialog;
    private ListView visitorListView;
    private ImageButton navigateBackButton;
    private RelativeLayout contactLoadingLayout;
    private LinearLayout contactParentLayout;
    private RelativeLayout noVisitorsLayout;
    /**
     * Scratch values overwritten for each JSON row in doInBackground, so after a page they hold
     * the last row's values; the list itself uses per-row map copies.
     */
    private String placeholderText = "", visitorId = "", visitorType = "", visitorName = "", visitorMobile = "", visitorPhoto = "", visitDate = "", visitorNeighbourhood = "", visitorGender = "";
    ProgressDialog progressDialog;
    /**
     * pageOffset is sent as iLastId, grows by 10 per scroll load and is reset to 0 on refresh.
     * visitorCount is the running total of rows received since the last refresh.
     */
    int pageOffset, visitorCount;
    private String fragmentFrom = "";
    /**
     * Sent as iLimit; releasePageLoad also steps the offset back by this amount.
     */
    final int pageSize = 10;
    /**
     * firstLoad is true until the first result is handled while attached; it chooses the
     * full-screen loading layout over the progress dialog.
     */
    boolean requestSucceeded, firstLoad = true;
    private String loadMode = "first";
    /**
     * Backing list handed to the adapter; the adapter keeps this same instance, so addAll or clear
     * followed by notifyDataSetChanged updates the list view.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    /**
     * Keeps repeated onScroll callbacks from starting a second page request while one is pending;
     * cleared on success or by releasePageLoad.
     */
    Boolean isLoadingMore = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Builds a two-button dialog for the tapped row. The final locals shadow the scratch fields of
     * the same names, so the click listeners capture this row's id and type rather than whatever
     * doInBackground last wrote.
     */
    private void showOptionsDialog(String id, String type) {
        final String visitorId = id;
        final String visitorType = type;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layout = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(true);

        LinearLayout rootView = (LinearLayout) layout.findViewById(R.id.layout_root);
        LinearLayout.LayoutParams childButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Empties the inflated layout so only the two buttons and the divider added below remain.
        rootView.removeAllViewsInLayout();
        int paddingInDp = 8;
        // Converts dp to pixels for the current screen, e.g. 8dp at density 2.0 gives 16px top and
        // bottom padding.
        int paddingInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingInDp, getResources().getDisplayMetrics()));
        rootView.setPadding(0,paddingInPx,0,paddingInPx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.setBackgroundResource(R.drawable.common_dialog);
        }

        TextView divider = new TextView(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.txt_subtitle_black_color));
        divider.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        divider.setHeight(1);
        divider.setPadding(20, 0, 20, 0);

        Button addNewButton = new Button(getContext());
        addNewButton.setText(getResources().getString(R.string.txt_add_new));
        addNewButton.setAllCaps(false);
        addNewButton.setTextColor(getResources().getColor(R.color.light_blue));
        addNewButton.setBackgroundColor(Color.WHITE);
        rootView.addView(addNewButton, childButtonParams);

        rootView.addView(divider);

        Button updateExistingButton = new Button(getContext());
        updateExistingButton.setText(getResources().getString(R.string.txt_update_existing));
        updateExistingButton.setAllCaps(false);
        updateExistingButton.setTextColor(getResources().getColor(R.color.light_blue));
        updateExistingButton.setBackgroundColor(Color.WHITE);
        rootView.addView(updateExistingButton, childButtonParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.setBackgroundResource(R.drawable.common_dialog);
        }

        addNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // optionsDialog is assigned before show is called, so it is set by the time either
                // button can be clicked.
                optionsDialog.dismiss();
                new AddMyFavouriteListTask(addFavouriteAction, token, visitorType, visitorId).execute();
            }
        });

        updateExistingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();

                Bundle bundle = new Bundle();
                bundle.putString("visitorId", visitorId);
                bundle.putString("FRAGMENT_FROM", visitorType);

                Fragment fragmentTransit = new FavouriteVisitorUpdateExistingFragment();
                fragmentTransit.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Uses add rather than replace so this fragment stays underneath, and the back
                // stack entry lets Back pop the update screen.
                fragmentTransaction.add(R.id.frame_container_add_fav_contact, fragmentTransit);
                fragmentTransaction.addToBackStack("FavouriteVisitorListingAddNewFragment");
                fragmentTransaction.commit();
            }
        });

        // Stored in the field so the click listeners, which run later, can dismiss this dialog.
        optionsDialog = builder.create();
        optionsDialog.setCanceledOnTouchOutside(true);
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionsDialog.show();
    }

    /**
     * Hides every child of contactParentLayout, then shows only the given view, so the argument
     * must be one of its children. Used to switch from the loading layout to the list on the first
     * load.
     */
    private void showOnlyView(View view) {
        int numChildren = contactParentLayout.getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            contactParentLayout.getChildAt(i).setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before setupListeners, because the listeners dereference the bound
        // views and setupListeners starts the first load.
        View view = inflater.inflate(R.layout.fragment_visitor_listing_add_new, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Undoes a scroll advance after a load fails to start or fails on the server. The offset
     * passed is the one just tried, so stepping back by pageSize restores the previous value; e.g.
     * a failed request at 20 sets pageOffset back to 10. A failed load at 0 changes no offset,
     * since the first page and refresh never advance it.
     */
    private void releasePageLoad(int lastId) {
        if (lastId != 0) {
            pageOffset = lastId - pageSize;
        }
        isLoadingMore = false;
    }

    /**
     * Starts GetAllMyVisitorsTask only when both CommonUtilities checks pass. Otherwise it
     * dismisses the shared progress dialog, shows a message and releases the scroll guard so the
     * next scroll can retry the same page. The pageOffset parameter shadows the field.
     */
    public void loadVisitors(int pageOffset, int pageLimit) {
        String msg = "";

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetAllMyVisitorsTask(listAction, token, pageLimit, pageOffset).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
                releasePageLoad(pageOffset);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
            releasePageLoad(pageOffset);
        }
    }

    /**
     * Built with empty from and to arrays, so SimpleAdapter binds nothing itself and getView fills
     * every row view from the row maps.
     */
    public class CustomVisitorListAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> visitors = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomVisitorListAdapter(Context ctx, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(ctx, data, resource, from, to);

            context = ctx;
            // Keeps the caller's list instance, which is the fragment's visitorList.
            visitors = (ArrayList) data;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            String id, name, gender, photo, mobile, date, neighbourhood;

            try {
                if (convertView == null) {
                    view = inflater.inflate(com.ixririx.pruksa.R.layout.list_single_visitor_listing_for_favourite_contact, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(com.ixririx.pruksa.R.id.tv_name);
                    holder.mobileView = (TextView) view.findViewById(com.ixririx.pruksa.R.id.tv_mobile_no);
                    holder.lastVisitView = (TextView) view.findViewById(com.ixririx.pruksa.R.id.tv_last_visit);
                    holder.neighbourhoodView = (TextView) view.findViewById(com.ixririx.pruksa.R.id.tv_neighbourhood_name);
                    holder.neighbourhoodLayout = (LinearLayout) view.findViewById(com.ixririx.pruksa.R.id.ll_neighbourhood_name);
                    holder.photoView = (ImageView) view.findViewById(com.ixririx.pruksa.R.id.iv_photo);
                    holder.photoProgress = (ProgressBar) view.findViewById(com.ixririx.pruksa.R.id.pb_photo);
                    holder.swipeLayout = (SwipeLayout) view.findViewById(com.ixririx.pruksa.R.id.sl_reveal);
                    holder.trashButton = (ImageButton) view.findViewById(com.ixririx.pruksa.R.id.ib_trash);

                    view.setTag(holder);

                    // Progress bars are recorded only while the list is growing. A row is
                    // appended only when its position equals the current size, so each list index
                    // matches its row position.
                    if ((progressBars.size() < visitors.size()) && (progressBars.size() == position)) {
                        holder.photoView.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }
                } else {
                    // A recycled row reuses the holder stored in its tag, so no findViewById calls
                    // are repeated.
                    holder = (ViewHolder) view.getTag();

                    if ((progressBars.size() < visitors.size()) && (progressBars.size() == position)) {
                        progressBars.add(position, holder.photoProgress);
                    }
                }

                // These swipe calls run on every getView, recycled rows included; the listener
                // only logs.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onStartOpen");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onOpen");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int x, int y) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onUpdate");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onStartClose");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onClose");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float v, float v2) {
                        Log.d("FavouriteVisitorListingAddNewFragment", "onHandRelease");
                    }
                });

                // Every value is a string written with optString in GetAllMyVisitorsTask, which
                // returns an empty string for a missing key and the text "null" for a JSON null,
                // which is why both cases are checked below.
                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
                id = (String) data.get("id");
                name = (String) data.get("name");
                gender = (String) data.get("gender");
                photo = (String) data.get("photo");
                mobile = (String) data.get("mobile");
                date = (String) data.get("date");
                neighbourhood = (String) data.get("neighbourhood");

                holder.nameView.setText(CommonUtilities.decodeText(name));

                // A dash stands in for an empty or "null" mobile number; the date below gets the
                // same treatment.
                if ((mobile.equalsIgnoreCase("null")) || (mobile.isEmpty())) {
                    holder.mobileView.setText("-");
                } else {
                    holder.mobileView.setText(CommonUtilities.decodeText(mobile));
                }

                if ((date.equalsIgnoreCase("null")) || (date.isEmpty())) {
                    holder.lastVisitView.setText("-");
                } else {
                    holder.lastVisitView.setText(CommonUtilities.decodeText(date));
                }

                // An absent neighbourhood hides the whole row section rather than showing a dash.
                if ((neighbourhood.equalsIgnoreCase("null")) || (neighbourhood.isEmpty())) {
                    holder.neighbourhoodLayout.setVisibility(View.GONE);
                } else {
                    holder.neighbourhoodLayout.setVisibility(View.VISIBLE);
                    holder.neighbourhoodView.setText(CommonUtilities.decodeText(neighbourhood));
                }

                // Load the image
                if (!(photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase(""))) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.considerExifParams(true);
                    builder.cacheOnDisk(true);
                    builder.cacheInMemory(true);

                    DisplayImageOptions options = builder.build();

                    imageLoader.displayImage(photo, holder.photoView, options);

                    if (holder.photoView.getDrawable() == null) {
                        // Any gender other than "F", compared case-insensitively and including an
                        // empty value, gets the male default.
                        if (!gender.equalsIgnoreCase("F")) {
                            holder.photoView.setImageResource(com.ixririx.pruksa.R.drawable.default_photo_male_visitor);
                        } else {
                            holder.photoView.setImageResource(com.ixririx.pruksa.R.drawable.default_photo_female_visitor);
                        }
                    }
                } else {
                    if (!gender.equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(com.ixririx.pruksa.R.drawable.default_photo_male_visitor);
                    } else {
                        holder.photoView.setImageResource(com.ixririx.pruksa.R.drawable.default_photo_female_visitor);
                    }
                }

                // After 1000 ms the photo is shown and its spinner hidden, whether or not the
                // image has finished loading. Because getView runs on the UI thread, the Handler
                // posts back to it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);
            } catch (Exception e) {
                Log.e("FavouriteVisitorListingAddNewFragment", "Error :" + e.getMessage());
            }

            return view;
        }

        /**
         * Caches a row's child views so that a recycled row skips the lookups.
         */
        private class ViewHolder {
            TextView nameView;
            TextView mobileView;
            TextView lastVisitView;
            TextView neighbourhoodView;
            LinearLayout neighbourhoodLayout;
            ImageView photoView;
            ProgressBar photoProgress;
            SwipeLayout swipeLayout;
            ImageButton trashButton;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and reused by every later page load as the modal loading dialog.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if(bundle!=null) {
            // The field keeps its empty default when the argument is absent.
            fragmentFrom = bundle.getString("FRAGMENT_FROM", fragmentFrom);
        }
    }

    /**
     * Requests one page: limit is the page size and lastId the offset. Rows are parsed into the
     * task's own pageRows and are added to visitorList only in onPostExecute on the UI thread.
     */
    public class GetAllMyVisitorsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;
        private final String action;
        private final int limit;
        private final int lastId;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        GetAllMyVisitorsTask(String action, String token, int limit, int lastId) {
            this.action = action;
            this.token = token;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load covers the screen with the loading layout; later loads show a
            // non-cancelable dialog whose content is replaced with loading_indicator_view after
            // show.
            if (firstLoad) {
                showOnlyView(contactLoadingLayout);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();

            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iLimit", limit);
            params.put("iLastId", lastId);

            responseMap = webService.sendRequest(params);
            // Boolean.parseBoolean yields true only for the text "true", case-insensitively, so
            // any other "success" value counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                try {
                    if (action.equals(listAction)) {
                        visitorArray = new JSONArray(responseMap.get("data").toString());

                        // Counted per page before rows are copied; e.g. pages of 10 and then 4
                        // rows make visitorCount 14.
                        visitorCount = visitorCount + visitorArray.length();

                        for (int i = 0; i < visitorArray.length(); i++) {
                            JSONObject object = visitorArray.getJSONObject(i);

                            visitorId = object.optString("id");
                            visitorType = object.optString("type");
                            visitorName = object.optString("name");
                            visitorGender = object.optString("gender");
                            visitorMobile = object.optString("mobile");
                            visitorPhoto = object.optString("photo");
                            visitDate = object.optString("date");
                            visitorNeighbourhood = object.optString("neighbourhood");

                            HashMap<String, Object> reportHash = new HashMap<>();
                            reportHash.put("id", visitorId);
                            reportHash.put("type", visitorType);
                            reportHash.put("name", visitorName);
                            reportHash.put("gender", visitorGender);
                            reportHash.put("mobile", visitorMobile);
                            reportHash.put("photo", visitorPhoto);
                            reportHash.put("date", visitDate);
                            reportHash.put("neighbourhood", visitorNeighbourhood);

                            pageRows.add(reportHash);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorListingAddNewFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("FavouriteVisitorListingAddNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is only dismissed on later loads, because only later loads showed it.
            // firstLoad is cleared only inside the isAdded() branch below.
            if(!firstLoad) {
                progressDialog.dismiss();
            }

            // When the fragment is no longer attached, the page is dropped and firstLoad stays
            // true.
            if (isAdded()) {
                if (requestSucceeded) {
                    // Appends the page before the adapter is built or notified below, so both
                    // paths see the new rows.
                    visitorList.addAll(pageRows);
                    if (firstLoad) {
                        showOnlyView(refreshLayout);
                    }

                    // An offset of 0 means the first page or a refresh, so a new adapter is built
                    // over visitorList. Later pages have already been appended to that same list
                    // above, so only a notify is needed.
                    if (lastId == 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        noVisitorsLayout.setVisibility(View.GONE);

                        Log.d("FavouriteVisitorListingAddNewFragment", "visitorList:" + visitorList);

                        try {
                            if(getActivity()!=null) {
                                visitorAdapter = new CustomVisitorListAdapter(
                                        getActivity(), visitorList,
                                        com.ixririx.pruksa.R.layout.list_single_visitor_listing_for_favourite_contact, new String[]{},
                                        new int[]{});

                                visitorListView.setAdapter(visitorAdapter);
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();

                                // A tap reads the row's id and type from the adapter and opens the
                                // add-or-update dialog for it.
                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        String id, type;

                                        try {
                                            HashMap<String, Object> data = (HashMap<String, Object>) visitorAdapter.getItem(i);
                                            id = (String) data.get("id");
                                            type = (String) data.get("type");

                                            showOptionsDialog(id, type);
                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e("FavouriteVisitorListingAddNewFragment", "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("FavouriteVisitorListingAddNewFragment", "Error :" + e.getMessage());
                        }
                    } else {
                        // Relies on the adapter having been built by an earlier load at offset 0.
                        visitorAdapter.notifyDataSetChanged();
                    }

                    // Cleared so the next scroll to the end can request another page.
                    isLoadingMore = false;
                } else {
                    // Only the "No Visitor" error changes the UI. With no visitors at all the
                    // empty layout is shown. Otherwise a toast says there are no more, unless the
                    // limit was 1. Other errors release the scroll guard and restore the offset.
                    if (responseMap.get("error").toString().equalsIgnoreCase("No Visitor")) {
                        // visitorCount of 0 means no rows have arrived since the last refresh.
                        if (visitorCount == 0) {
                            refreshLayout.setVisibility(View.GONE);
                            noVisitorsLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (limit!=1){
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        releasePageLoad(lastId);
                    }
                }

                // Cleared after either outcome, so later loads use the progress dialog instead.
                firstLoad = false;
            }
        }
    }

    /**
     * Sends the chosen visitor's type and id with the token while the shared progress dialog is
     * shown. When the response arrives it finishes the host activity with RESULT_OK;
     * requestSucceeded is not read here.
     */
    public class AddMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;
        private final String action;
        private final String visitorType;
        private final String visitorId;

        AddMyFavouriteListTask(String action, String token, String type, String id) {
            this.action = action;
            this.token = token;
            this.visitorType = type;
            this.visitorId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();

            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sType", visitorType);
            params.put("iVisitorId", visitorId);

            responseMap = webService.sendRequest(params);
            // Writes the shared responseMap and requestSucceeded fields that GetAllMyVisitorsTask
            // also uses.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();

            super.onPostExecute(result);

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Must run before setupListeners and before any task runs, since both use these fields.
     */
    public void bindViews(View view) {
        loadingIndicator = (AVLoadingIndicatorView ) view.findViewById(R.id.loading_indicator);
        visitorListView = (ListView) view.findViewById(R.id.lv_visitor);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noVisitorsLayout = (RelativeLayout) view.findViewById(R.id.rl_no_visitors);
        noFavContactText = (TextView) view.findViewById(R.id.tv_no_fav_contact);
        contactLoadingLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);
        contactParentLayout = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
    }

    /**
     * Wires the back button, pull-to-refresh and endless scrolling, then starts the first load
     * with pageOffset at its default of 0.
     */
    public void setupListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String msg = "";

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);

                        // Clears and notifies first so the old rows vanish, then resets the
                        // counters; the load at offset 0 makes onPostExecute build a new adapter.
                        visitorList.clear();
                        if (visitorAdapter != null) {
                            visitorAdapter.notifyDataSetChanged();
                        }
                        visitorCount = 0;

                        pageOffset = 0;
                        loadVisitors(pageOffset, pageSize);

                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }

                // Runs right after the task is started, not when it finishes, so the spinner is
                // hidden before the new rows arrive.
                refreshLayout.setRefreshing(false);
            }
        });

        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only when the last row is visible, the list is longer than
                // the screen and holds a multiple of 10 rows, and no load is pending. E.g. 10 rows
                // with 6 visible: first visible 4 plus 6 equals 10, so pageOffset becomes 10. A
                // short page such as 4 rows makes the total 14, which is not a multiple of 10, so
                // loading stops.
                if ((visitorCount >= totalItemCount) && (totalItemCount > visibleItemCount) && ((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0) && (totalItemCount % 10 == 0) && (!isLoadingMore)) {
                    isLoadingMore = true;
                    pageOffset += 10;
                    loadVisitors(pageOffset, pageSize);
                }
            }
        });

        // First page: offset 0 and pageSize rows, so the result builds the adapter.
        loadVisitors(pageOffset, pageSize);
    }
}
