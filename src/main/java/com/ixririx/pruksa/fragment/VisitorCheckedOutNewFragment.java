/*
 * Lists checked-out visitors, loading them page by page from a web service into a pull-to-refresh
 * list. onCreate reads the session, and onCreateView then binds the views and listeners and starts
 * the first load. Search, pull-to-refresh and scrolling to the end each start a GetTodayPreVisitor
 * task with a mode and an offset, as long as the network and host are reachable. The task parses
 * rows off the UI thread into its own list and appends them to visitorList in onPostExecute;
 * CustomVisitorAdapter reads that same list. The fields lastId, loadedCount and loadingMore are
 * shared by the scroll listener, undoScrollPage and the task, and together decide which page comes
 * next and whether another request may start.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.activity.ShowImageByUrlActivity;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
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

/**
 * The host must be an AppCompatActivity with a support action bar, a toolbar_title view and a
 * frame_container, because onCreateView casts and looks these up and navigation adds fragments to
 * that container.
 */
public class VisitorCheckedOutNewFragment extends Fragment{
    // Log tag
    private static final String TAG = "Checked-OutVisitor";
    SwipeRefreshLayout swipeRefresh;
    CoordinatorLayout coordinatorLayout;
    private EditText searchInput;
    private ListView listView;
    private ImageButton scanQrButton;
    private FloatingActionButton walkInButton;
    private AVLoadingIndicatorView loadingIndicator;

    // JSON Node names
    private static final String TAG_NAME = "name";

    private static final String TAG_ID ="id";
    private static final String TAG_PHOTO="photo";
    private static final String TAG_IDENTITYPHOTO="identityPhoto";
    private static final String TAG_CARNO="vehicleNo";
    private static final String TAG_CHECKIN="checkIn";
    private static final String TAG_CHECKOUT="checkOut";
    private static final String TAG_STATUS="status";
    private static final String TAG_GENDER="gender";
    private static final String TAG_IDENTITYTYPE="identityType";
    private static final String TAG_IDENTITYNO="identityNo";
    private static final String TAG_VEHICLETYPE="vehicleType";
    private static final String TAG_VISITTIME="visitTime";

    /**
     * Holds the fragment about to be added over this one, either by the walk-in button or by a row
     * tap; each use replaces the previous value.
     */
    Fragment pendingFragment = null;

    /**
     * These are written on the background thread in doInBackground and read in onPostExecute. One
     * set of fields serves every task, so a task that stores its response later overwrites what an
     * earlier one left.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONArray dataArray;

    /**
     * The server action sent as sAction on every request from this fragment.
     */
    String actionName = "getNeighbourhoodVisitors";
    /**
     * All requests reuse one parameter object. Each task puts the same six keys, replacing the
     * values left by the previous request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * The adapter's backing list: the same object is handed to CustomVisitorAdapter, so rows
     * appended here appear after notifyDataSetChanged. Rows are only added on the UI thread, in
     * onPostExecute. Search and refresh clear the list before loading page zero.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();

    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private CustomVisitorAdapter visitorAdapter;
    /**
     * Progress bars indexed by list position; imageListener looks them up through each photo
     * view's position tag.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    /**
     * These are filled from the session in onCreate and stay empty until then.
     */
    private String token = "";
    private String companyId= "";
    private String userType= "";
    private String condoId = "";
    private String accountId;

    /**
     * Scratch values that are overwritten for each JSON row while a page is parsed; only the
     * copies put into each row map are kept.
     */
    private String visitorId,visitorName,gender,photo,status,identityType,identityNo,vehicleType,vehicleHo,visitTime,checkIn,checkOut,visitorStatus;
    private String identityPhoto;

    private AlertDialog dialog;
    /**
     * Set by searchVisitors and not reset anywhere in this class. Once a search has run, an empty
     * result shows the search wording instead of the plain no-checked-out text.
     */
    private boolean searching =false;
    LinearLayout noEventLayout;
    TextView noEventText;
    ImageView noDataImage;

    /**
     * lastId is a row offset, not a visitor id: pages start at 0, 20, 40 and so on. loadedCount is
     * the number of rows received since the last reset. loadingMore blocks a second scroll request
     * while one is running.
     */
    final int pageSize=20;            //set your page size, which indicate the number of items in your each page
    int lastId=0, loadedCount=0;      //define the variable for the lastId to retrive and tack the record items
    Boolean loadingMore = false;
    /**
     * The keyword of the last page-zero load that succeeded. Scroll pages send it, so further
     * pages match the same search even if the text in the search box has changed since.
     */
    private String listKeyword = "";
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Runs after onCreate, so token and userType have already been read from the session when the
     * first request is built below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_visitors_list, container, false);

        // Keeps the soft keyboard closed when the list opens, even though the search field can
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initViews(view);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The title view belongs to the activity's toolbar, not to this fragment's layout, so it
        // is looked up through getActivity().
        TextView title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_checked_out));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Log.d(TAG,"displaywidth: "+width+" displayheight: "+height+" "+ displayMetrics.density+" "+displayMetrics.densityDpi);
        // Only a display that reports exactly 1200 by 1920 pixels gets these fixed button sizes.
        // Layout param values are raw pixels, not dp.
        if (width == 1200 && height==1920){
            scanQrButton.getLayoutParams().height=80;
            scanQrButton.getLayoutParams().width=80;
            walkInButton.getLayoutParams().width = 120;
            walkInButton.getLayoutParams().height = 120;
        }


        setListeners();

        // Loads page zero with no keyword. Mode "first" makes the task show the inline loading
        // indicator rather than a modal progress dialog.
        loadVisitors(actionName, token,  "CHECKED_OUT",  "",  lastId,  pageSize,  "first");

        return view;
    }

    /**
     * Must run before setListeners, which attaches listeners to the views found here. The
     * empty-state layout starts with the plain no-checked-out text and icon; onPostExecute changes
     * the text when a search finds nothing.
     */
    public void initViews(View view) {

        listView = (ListView) view.findViewById(R.id.list_visitor);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        scanQrButton = (ImageButton) view.findViewById(R.id.img_scan_qr);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        swipeRefresh.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        noEventLayout = (LinearLayout) view.findViewById(R.id.ll_no_event);
        noEventText = (TextView) view.findViewById(R.id.tv_no_event);
        noDataImage = (ImageView) view.findViewById(R.id.no_data_image);
        noEventText.setText(R.string.txt_no_check_out);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);

        switch (userType){
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":
                break;
        }
        // Scan and walk-in buttons are hidden for every user type
        scanQrButton.setVisibility(View.GONE);
        walkInButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored session supplies the token and ids used by every request, so it is read here,
        // before any view or request exists.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // The three security user types take the condo id as their account id; any other type
        // takes the company id.
        switch (userType){
            case "SECGUARDHS":
            case "SECADMIN":
            case "SECGUARD":
                accountId = condoId;
                break;
            default:
                accountId = companyId;
                break;
        }

    }

    /**
     * Closes the soft keyboard for the window that holds the given view; the view only supplies
     * the window token.
     */
    public void hideKeyboard(View view)
    {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Hide the keyboard
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a fresh result set. The list, offset and loaded count are reset, so the reply comes
     * back as page zero and onPostExecute builds a new adapter and stores this keyword. Mode
     * "search" shows a modal progress dialog. With no network or an unreachable host, nothing is
     * cleared and an error dialog is shown instead.
     */
    public void searchVisitors(){
        searching=true;
        String keyword = searchInput.getText().toString();
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()) {
                visitorList.clear();
                lastId=0;
                loadedCount=0;
                new GetTodayPreVisitor(actionName, token,  "CHECKED_OUT",  keyword,  lastId,  pageSize,  "search").execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }


    public void setListeners(){

        searchInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the ENTER key-down starts a search, so the matching key-up does not start a
                // second one. Returning true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    searchVisitors();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false lets the list still handle the touch, so scrolling keeps working while
        // the keyboard is closed.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()){
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Both buttons follow the same pattern. The new fragment is added over this one, this one
        // is hidden rather than removed, and the transaction goes on the back stack. Back then
        // shows this list again with its rows and views kept.
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonUtilities.prepareNavigation(getActivity(),userType);

                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";

                Fragment fragment;
                if(Build.VERSION.SDK_INT >= 23){
                    fragment = new com.ixririx.pruksa.fragment.ScanQRcodeFragment2();
                }
                else{
                    fragment = new com.ixririx.pruksa.fragment.ScanQRcodeFragment();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                getActivity().getSupportFragmentManager().getBackStackEntryCount();

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(VisitorCheckedOutNewFragment.this);
                ft.addToBackStack("Checked-OutVisitor");
                ft.commit();
            }
        });

        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonUtilities.prepareNavigation(getActivity(),userType);

                SecurityHomeActivityBM.previousFragmentTag = "TabVisitorFragment";

                pendingFragment = new RegisterWalkInVisitorNew1();

                if(pendingFragment!=null){

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft;
                    ft = fragmentManager.beginTransaction();
                    ft.add(R.id.frame_container, pendingFragment);
                    ft.hide(VisitorCheckedOutNewFragment.this);
                    ft.addToBackStack("Checked-OutVisitor");
                    ft.commit();
                }

            }
        });

        // Pull-to-refresh reloads page zero with an empty keyword.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVisitors();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Asks for the next page only when every received row is in the list, the list is
                // longer than the screen, and its last row is visible. Example: page zero gives 20
                // rows, so totalItemCount is 20 and 20 % 20 == 0; reaching the end sets lastId to
                // 20 and loads the page at offset 20. If that page brings 15 rows, the total
                // becomes 35, 35 % 20 is not 0, and no further page is requested. loadingMore
                // stops the many onScroll calls of one fling from sending duplicates.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if(totalItemCount!=0 && ((totalItemCount%pageSize)==0) && (loadingMore==false)){
                        loadingMore=true;
                        lastId= lastId+pageSize;
                        loadVisitors(actionName, token,  "CHECKED_OUT",  listKeyword,  lastId,  pageSize,  "scroll");
                    }
                }
            }
        });

    }

    /**
     * Shown when a row's photo is tapped and it has no identity photo URL. The dialog is not
     * cancelable, so only OK closes it, and it is kept in a field so the OK listener can dismiss
     * it.
     */
    public void showNoPhotoDialog(){

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View CustomView = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(CustomView);
        builder.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) CustomView.findViewById(R.id.layout_root);
        Button btn_ok = (Button) CustomView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) CustomView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) CustomView.findViewById(R.id.img_icon);

        // The rounded background drawables are applied only on API 21 and above; older versions
        // keep the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
                img_icon.setImageResource(R.drawable.icon_alert);
                tv_msg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e(TAG,""+e.getMessage());
        }

        dialog = builder.create();
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Works like a search with an empty keyword, but also empties the search box so its hint shows
     * again. listKeyword becomes empty once the page arrives, so later scroll pages are
     * unfiltered. Mode "refresh" uses the modal progress dialog. The refresh spinner is switched
     * off at the end, right after the task starts, not when it finishes.
     */
    private void refreshVisitors(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()) {
                swipeRefresh.setRefreshing(true);
                visitorList.clear();
                lastId=0;
                loadedCount=0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));
                new GetTodayPreVisitor(actionName,token,"CHECKED_OUT","",lastId,pageSize,"refresh").execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Entry point for the first load and for scroll loads. The parameters shadow fields of the
     * same names, and lastId here is the offset being requested. When the request cannot start,
     * undoScrollPage gives a scroll offset back before the error dialog is shown.
     */
    public void loadVisitors(String action,String token,String type,String keyword,int lastId,int limit,String mode){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()) {
                new GetTodayPreVisitor(action, token,  type,  keyword,  lastId,  limit,  mode).execute();
                CommonUtilities.loggedOutFlag = false;
            }else{
                undoScrollPage(mode, lastId, limit);
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            undoScrollPage(mode, lastId, limit);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }

    }

    // A scroll page that did not load gives its offset back, so scrolling asks for it again.
    private void undoScrollPage(String mode, int lastId, int limit){
        // The offset is only given back while the field still equals the requested offset, so a
        // reset to 0 done meanwhile by search or refresh is left unchanged. Example: a scroll
        // asked for offset 40 and failed while the field is still 40, so the field returns to 20
        // and loadingMore is cleared.
        if(mode.equalsIgnoreCase("scroll") && this.lastId==lastId){
            this.lastId = lastId-limit;
            loadingMore=false;
        }
    }

    /**
     * One request for one page. All inputs are copied into final fields at construction, so later
     * changes to the fragment's lastId or keyword do not affect a running request. Parsed rows
     * collect in rows on the background thread and reach visitorList only in onPostExecute, on the
     * UI thread.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final int lastId;
        private final int limit;
        private final String mode;
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        GetTodayPreVisitor(String action, String token, String type, String keyword, int lastId, int limit, String mode){
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.lastId = lastId;
            this.limit = limit;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load uses the inline indicator. Search, refresh and scroll pages show
            // a modal progress dialog, which onPostExecute closes using the same mode test.
            if(mode.equalsIgnoreCase("first")){
                CommonUtilities.showLoader(loadingIndicator);
            }
            else{
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }

        }

        @Override
        protected Void doInBackground(Void... args) {

            // Each key is overwritten on the shared requestParams, so no value from an earlier
            // request remains.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType",type);
            requestParams.put("sKeyword",keyword);
            requestParams.put("iLastId",lastId);
            requestParams.put("iLimit",limit);

            // Runs the request on the background thread. The response map must hold a "success"
            // entry and, on success, a "data" entry whose text is a JSON array.
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    // Counted before parsing, so the whole page length is added even if a later
                    // row fails and ends the loop. Example: a 20-row page that fails at index 5
                    // adds 20 to loadedCount but only 5 rows to the list.
                    loadedCount += dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        // getString throws if a key is missing, which ends the loop. Rows already
                        // parsed are still added to visitorList.
                        visitorId = c.getString(TAG_ID);
                        visitorName = c.getString(TAG_NAME);
                        gender = c.getString(TAG_GENDER);
                        photo = c.getString(TAG_PHOTO);
                        identityPhoto = c.getString(TAG_IDENTITYPHOTO);
                        status = c.getString(TAG_STATUS);
                        identityType = c.getString(TAG_IDENTITYTYPE);
                        identityNo = c.getString(TAG_IDENTITYNO);
                        vehicleType = c.getString(TAG_VEHICLETYPE);
                        vehicleHo = c.getString(TAG_CARNO);
                        visitTime = c.getString(TAG_VISITTIME);
                        checkIn = c.getString(TAG_CHECKIN);
                        checkOut = c.getString(TAG_CHECKOUT);

                        HashMap<String, Object> item = new HashMap<String, Object>();
                        Bitmap photoBmp = null;
                        // getString returns a JSON null as the text "null", so both that text and
                        // empty text mean there is no photo.
                        if (!photo.equals("null") && !photo.equals("")) {
                            // Downloads the photo synchronously on this thread, so the page is not
                            // shown until every row's photo has loaded or failed. A failed
                            // download leaves the bitmap null, and the adapter then falls back to
                            // a default picture.
                            photoBmp = imageLoader.loadImageSync(photo);
                        }

                        // These keys are what the adapter reads. "id" holds the identity number
                        // shown as the row's ID, while "visitorID" holds the visitor id passed to
                        // the profile screen.
                        item.put("visitorID", visitorId);
                        item.put("id",identityNo);
                        item.put("name",visitorName);
                        item.put("status",status);
                        item.put("checkIn",checkIn);
                        item.put("checkOut",checkOut);
                        item.put("gender",gender);
                        item.put("photo",photo);
                        item.put("vehicleNo",vehicleHo);
                        item.put("photoBmp",photoBmp);
                        item.put("identityPhoto",identityPhoto);

                        rows.add(item);

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else{
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rows are appended even if the fragment has been detached; views are only touched
            // further down, under isAdded.
            visitorList.addAll(rows);
            // An empty page past the end keeps loadingMore set, so scrolling does not ask again.
            if(!success && !"No Record".equals(responseMap.get("error"))){
                // Any failure other than "No Record" gives a scroll offset back, so the next
                // scroll to the end asks for the same page again.
                undoScrollPage(mode, lastId, limit);
            }
            // Dismiss the progress dialog

            if(mode.equalsIgnoreCase("first")){
                CommonUtilities.hideLoader(loadingIndicator);
            }
            else{
                CommonUtilities.dismissProgressDialog();
            }

                // The view updates and getResources calls below run only while the fragment is
                // attached.
                if (isAdded()) {
                    if (success) {

                        // Records in the fragment the offset this page came from.
                        VisitorCheckedOutNewFragment.this.lastId = lastId;
                        swipeRefresh.setVisibility(View.VISIBLE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);

                        /**
                         * Updating parsed JSON data into ListView
                         * */

                        if(lastId==0) {
                            // Page zero, from the first load, a search or a refresh. Its keyword
                            // is kept for later scroll pages, and a new adapter is built over
                            // visitorList.
                            listKeyword = keyword;
                            try {
                                if (getActivity() != null) {
                                    // from and to are empty, so SimpleAdapter binds nothing
                                    // itself; getView does all the binding.
                                    visitorAdapter = new CustomVisitorAdapter(getActivity(), visitorList, R.layout.list_item_visitor, new String[]{}, new int[]{});
                                    listView.setAdapter(visitorAdapter);
                                    listView.setTextFilterEnabled(true);
                                    visitorAdapter.notifyDataSetChanged();
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            // rowTapAllowed is a shared flag that the first tap
                                            // clears before navigating; while it stays false,
                                            // further taps only log.
                                            if(CommonUtilities.rowTapAllowed==true){

                                                CommonUtilities.rowTapAllowed=false;

                                                try
                                                {

                                                    CommonUtilities.prepareNavigation(getActivity(),userType);

                                                    // getting values from selected ListItem
                                                    String visitorID = ((HashMap<String, String>) visitorAdapter.getItem(position)).get("visitorID");

                                                    // Opens the profile for the tapped visitor id, with
                                                    // "CheckInVisitor" as caller. It is added over this
                                                    // hidden list in the same way as the button screens.
                                                    pendingFragment = new VisitorProfileFragment();

                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                                    Bundle data = new Bundle();
                                                    data.putString("ID", visitorID);
                                                    data.putString("caller", "CheckInVisitor");
                                                    pendingFragment.setArguments(data);

                                                    FragmentTransaction ft;
                                                    ft = fragmentManager.beginTransaction();
                                                    ft.add(R.id.frame_container, pendingFragment);
                                                    ft.hide(VisitorCheckedOutNewFragment.this);
                                                    ft.addToBackStack("VisitorProfileFragment");
                                                    ft.commit();

                                                }
                                                catch (Exception e) {
                                                    Log.d(TAG, e.getMessage());
                                                }
                                            }
                                            else{
                                                Log.d("Morgan","flag disable");
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error :" + e.getMessage());
                            }
                        }else{
                            // A scroll page: the adapter already holds visitorList, so only the
                            // drawn rows need refreshing.
                            visitorAdapter.notifyDataSetChanged();
                        }

                        // Clears the guard so the scroll listener may request the next page.
                        loadingMore=false;

                    } else {
                        // Nothing has loaded since the last reset, so the list is hidden and the
                        // empty state shown, using the search wording once a search has run.
                        if(loadedCount==0){
                            swipeRefresh.setVisibility(View.GONE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.VISIBLE);
                            if(searching==true){
                                noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                            }else{
                                noEventText.setText(getResources().getString(R.string.txt_no_check_out));
                            }
                        }else{
                            // Rows are already showing. A failed scroll page, or a one-row limit,
                            // keeps them visible; other modes hide the list and show the empty
                            // layout with whatever text it last had.
                            if(limit==1 || mode.equalsIgnoreCase("scroll")){
                                swipeRefresh.setVisibility(View.VISIBLE);
                                coordinatorLayout.setVisibility(View.VISIBLE);
                                noEventLayout.setVisibility(View.GONE);
                            }else{
                                swipeRefresh.setVisibility(View.GONE);
                                coordinatorLayout.setVisibility(View.VISIBLE);
                                noEventLayout.setVisibility(View.VISIBLE);
                            }

                        }

                    }
        }
        }
    }

    /**
     * Binds each visitor row map to list_item_visitor by hand. items is the same list object
     * passed to SimpleAdapter, which is visitorList, so rows appended by the task appear after
     * notifyDataSetChanged without a new adapter.
     */
    public class CustomVisitorAdapter extends SimpleAdapter implements Filterable {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        private Context context;
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data,
                                     int resource, String[] from, int[] to) {
            super(context,data,resource,from,to);
            this.context = context;
            items = (ArrayList<HashMap<String, Object>>)data;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder;
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_item_visitor,null);

                    holder = new ViewHolder();

                    holder.photo = (ImageView)convertView.findViewById(R.id.ivPhoto);
                    holder.name = (TextView)convertView.findViewById(R.id.tvName);
                    holder.id = (TextView)convertView.findViewById(R.id.tvID);
                    holder.car = (TextView)convertView.findViewById(R.id.tvCar);
                    holder.checkIn = (TextView)convertView.findViewById(R.id.tvcheckin);
                    holder.checkOut = (TextView)convertView.findViewById(R.id.tvcheckout);

                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.checkInLayout = (LinearLayout)convertView.findViewById(R.id.llCheckin);
                    holder.checkOutLayout = (LinearLayout)convertView.findViewById(R.id.llCheckout);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);

                    // While fewer bars than rows are stored, a newly inflated row registers its
                    // progress bar at its own position, and its photo view gets that position as
                    // its tag.
                    if (progressBars.size() < items.size()) {
                        holder.photo.setTag(position);
                        progressBars.add(position, holder.progressBar);
                    }
                }
                else {
                    holder = (ViewHolder)convertView.getTag();
                    // A recycled view registers its bar only when its position is exactly the next
                    // free index, which keeps each index equal to its row position.
                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }

                holder.checkInLayout.setVisibility(View.VISIBLE);
                holder.checkOutLayout.setVisibility(View.VISIBLE);

                // The listener is set again on every bind, so a recycled row opens the photo for
                // its current position. A tap opens the identity photo full screen, not the
                // thumbnail, or shows the no-photo dialog when the URL is empty or the text
                // "null".
                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            String identityPhoto = (String) ((HashMap<String, Object>) getItem(position)).get("identityPhoto");
                            if(!identityPhoto.equalsIgnoreCase("") && !identityPhoto.equals("null") && identityPhoto!=null){
                                Intent i = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                i.putExtra("url",identityPhoto);
                                i.putExtra("from","vstChckIn");
                                startActivity(i);
                                getActivity().overridePendingTransition(0,0);
                            }else{
                                showNoPhotoDialog();
                            }
                        }catch(Exception e){
                            Log.e(TAG,"Error : "+e.getMessage());
                        }
                    }
                });

                HashMap<String,Object> map = (HashMap<String, Object>) getItem(position);

                Bitmap photoBmp = (Bitmap) map.get("photoBmp");
                String photo = (String) map.get("photo");
                String nama = (String) map.get("name");
                String id = (String) map.get("id");
                String car = (String) map.get("vehicleNo");
                String status = (String) map.get("status");
                String checkIn = (String) map.get("checkIn");
                String checkOut = (String) map.get("checkOut");
                String gender = (String) map.get("gender");


                // The bitmap was already fetched during parsing. Without one, the picture is
                // chosen by gender: "M" or "F" in either case, with any other value getting the
                // male default.
                if(photoBmp!=null){
                    try{
                        holder.photo.setImageBitmap(photoBmp);
                    }catch(Exception e){
                        Log.e(TAG,"image loader Error :"+e.getMessage());
                    }
                }else{
                    if(gender.equalsIgnoreCase("M")){
                        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    }else if(gender.equalsIgnoreCase("F")){
                        holder.photo.setImageResource(R.drawable.default_photo_female_visitor);
                    }else{
                        holder.photo.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }

                // update ProgressBar
                final ViewHolder viewHolder = holder;
                // One second after each bind, the photo is shown and its progress bar hidden. The
                // Handler is created on the UI thread, so the runnable also runs there.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        viewHolder.photo.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }
                }, 1000);  // delay image out first time

                holder.name.setText(nama);

                // Empty values are shown as a dash, here and for the fields below.
                if(!id.equalsIgnoreCase("") && !id.equalsIgnoreCase(null)){
                    holder.id.setText(id);
                }else{
                    holder.id.setText("-");
                }

                if(!car.equalsIgnoreCase("") && !car.equalsIgnoreCase(null)){
                    holder.car.setText(car);
                }else{
                    holder.car.setText("-");
                }

                if(!checkIn.equalsIgnoreCase("") && !checkIn.equalsIgnoreCase(null)){
                    holder.checkIn.setText(checkIn);
                }else{
                    holder.checkIn.setText("-");
                }

                if(!checkOut.equalsIgnoreCase("") && !checkOut.equalsIgnoreCase(null)){
                    holder.checkOut.setText(checkOut);
                }else{
                    holder.checkOut.setText("-");
                }

            } catch (Exception e) {
                // Any error while binding is logged, and the view is returned as far as it was
                // bound.
                Log.e(TAG,"Error :"+e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView name, id, car, checkIn, checkOut;
            ProgressBar progressBar;
            ImageView photo;
            LinearLayout checkInLayout,checkOutLayout;
            SwipeLayout swipeLayout;
        }
    }

    // ImageLoad Listener
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        // Every callback casts the view to ImageView, reads its tag as the row position, and uses
        // it to find that row's bar in the fragment's progressBars. When loading starts, the photo
        // is hidden behind its spinner.
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView=(ImageView)view;
            int position = (int)imageView.getTag();
            ProgressBar progressBar=progressBars.get(position);
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // On failure, the default picture is chosen by the row's OwnerGender value. Any error
            // there is logged, and the spinner is still hidden afterwards.
            ImageView imageView=(ImageView)view;
            int position = (int)imageView.getTag();
            try {
                HashMap<String,String> map = (HashMap<String,String>)visitorAdapter.getItem(position);
                String ownerGender = map.get("OwnerGender");
                if (ownerGender.equals("M")) {
                    imageView.setImageResource(R.drawable.default_photo_male_user);
                } else if (ownerGender.equals("F")) {
                    imageView.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    imageView.setImageResource(R.drawable.default_photo_male_user);
                }
            }
            catch (Exception e) {
                Log.wtf("Morgan","Error :"+e.getMessage());
            }
            ProgressBar progressBar=progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Shows the loaded bitmap and swaps the spinner back for the photo.
            ImageView imageView=(ImageView)view;
            int position = (int)imageView.getTag();
            HashMap<String,String> map = (HashMap<String,String>)visitorAdapter.getItem(position);
            String photo = map.get("Photo");
            imageView.setImageBitmap(loadedImage);
            ProgressBar progressBar=progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);


        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // A cancelled load shows the photo view again with whatever image it already had.
            ImageView imageView=(ImageView)view;
            int position = (int)imageView.getTag();
            ProgressBar progressBar=progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };
}
