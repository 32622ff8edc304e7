/*
 * Shows the signed-in user's cameras as a vertical list of rows, each playing the camera's URL in
 * an embedded WebView and opening CameraDetailsActivity on tap. A load reads a cached camera array
 * from shared preferences, then a background GetCamerasTask asks the web service for the current
 * list. The two lists are compared id by id to decide whose "selected" flags pick the rows shown.
 * The fragment-wide lists and result fields are filled by the task's background step and read back
 * in onPostExecute, and loadCameras clears them before each run. A broadcast receiver registered
 * in onCreate reloads the list on a refresh action, and the toolbar eye icon opens
 * CameraSelectionFragment with the list whose flags chose the rows.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.CameraDetailsActivity;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CameraListingFragment is a class to view the list of cameras.
 */
public class CameraListingFragment extends Fragment {
    private RecyclerView cameraRecyclerView;
    /**
     * Created anew after every successful load in onPostExecute and null until the first one,
     * which is why loadCameras checks it before notifying.
     */
    private RecyclerView.Adapter cameraAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout cameraLayout, cameraAccessLayout;
    private RelativeLayout noCameraAccessLayout;
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    private ImageButton toolbarBackButton;
    ProgressDialog progressDialog;
    Fragment parentFragment = null;
    /**
     * Raw result map of the last request, written by the task's background step; its "success",
     * "data" and "error" entries are read.
     */
    HashMap<String, Object> response;
    /**
     * Parsed "success" of the last response; onPostExecute uses it to choose between the camera
     * list and the no-access layout.
     */
    Boolean success;
    /**
     * Server camera array from the last successful response; a failed response does not overwrite
     * it.
     */
    JSONArray cameraData;
    String errorMessage;
    /**
     * Action name sent as sAction; loadCameras passes this field to every task it starts.
     */
    private String getCamerasAction = "getCameras";
    /**
     * These Temp fields hold one server entry's values while the task builds its map, and they are
     * overwritten on every loop pass.
     */
    private String cameraIdTemp;
    private String cameraNameTemp;
    private String cameraBrandTemp;
    private String cameraModelTemp;
    private String cameraLocationTemp;
    private String cameraUrlTemp;
    /**
     * One parameter set shared by every GetCamerasTask; the three keys are put again on each
     * request.
     */
    RequestParams requestParams = new RequestParams();
    SessionManager sessionManager;
    /**
     * Cameras parsed from the cached JSON in shared preferences, in cache order, with their saved
     * "selected" flags.
     */
    ArrayList<HashMap<String, Object>> cameraSpList = new ArrayList<>();
    /**
     * Cameras from the latest server response, in response order; the first five are marked
     * selected.
     */
    ArrayList<HashMap<String, Object>> cameraWsList = new ArrayList<>();
    /**
     * Rows currently shown; the adapter reads this list, and onPostExecute replaces its contents
     * in place.
     */
    ArrayList<HashMap<String, Object>> cameraList = new ArrayList<>();
    /**
     * One "Y" or "N" per position, recording whether cached and server ids match there; filled
     * only when both lists have the same size.
     */
    ArrayList<String> selectionFlags = new ArrayList<>();
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;
    private String fragmentFrom = "";
    private SharedPreferences prefs;
    private String cachedCameraJson = "";
    private AccountSettingManager accountSettings;
    private boolean hasCachedCameras = false;
    /**
     * True when the cached list matches the server list id for id; it decides both which flags
     * choose the shown rows and which list goes to CameraSelectionFragment.
     */
    private boolean allSelected = false;

    //This method builds the intent filter for the refresh action of the receiver in this fragment.
    private static IntentFilter createRefreshFilter() {
        IntentFilter filter = new IntentFilter();
        // This action string must match the one checked in onReceive, or refresh broadcasts either
        // never reach the receiver or are ignored by it.
        filter.addAction("com.ixririx.pruksa.refresh_camera_listing");
        return filter;
    }

    //This method to unregister the receiver in this fragment.
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CameraListingFragment","DESTROY");

        // Pairs with the registration in onCreate, so the receiver stays registered for the
        // fragment's whole life, including while it is hidden behind CameraSelectionFragment.
        getActivity().unregisterReceiver(cameraReceiver);
    }
    /*
     * Reloads the cameras when a refresh broadcast arrives.
     */
    private final BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CameraListingFragment", "camera received: " + intent.getAction());
            //If the intent action is the refresh action, then it will refresh and load camera again.
            if (intent.getAction().equals("com.ixririx.pruksa.refresh_camera_listing")) {
                // Reloads with the user type read in onCreate, upper-cased with an English locale
                // so the result does not vary with the device language.
                loadCameras(userType.toUpperCase(Locale.ENGLISH));
            }

        }
    };

    //This method to inflate fragment_camera_listing and initialize views there.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_camera_listing, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        //initialize method to initialize upon creation
        initViews(view);
        //listener method to setup listener
        setupListeners();
        // By this point initViews has looked up the views that setupListeners and the first load
        // use, so the two calls above must keep this order.
        return view;
    }

    //This method to initialize views in this fragment.
    public void initViews(View view) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // Toolbar views belong to the host activity, not this fragment's layout, so they are
        // looked up through getActivity().
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_live_view));
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setBackgroundResource(R.drawable.icn_eye_white);
        toolbarBackButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        toolbarBackButton.setVisibility(View.VISIBLE);

        // Keeps the soft keyboard hidden while the camera list is on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //Initialize camera layout, recyclerview, camera layout and no camera access
        cameraLayout = (LinearLayout) view.findViewById(R.id.ll_camera);
        cameraRecyclerView = (RecyclerView) view.findViewById(R.id.rv_camera);
        cameraAccessLayout = (LinearLayout) view.findViewById(R.id.ll_camera_access);
        noCameraAccessLayout = (RelativeLayout) view.findViewById(R.id.rl_no_camera_access);
        // The RecyclerView's own size does not depend on its contents, so it need not measure
        // itself again when rows change.
        cameraRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        cameraRecyclerView.setLayoutManager(layoutManager);
    }

    //This method to load or reload camera listing and put it into camera recyclerview
    public void loadCameras(String type) {
        // The cache must hold a JSON array of objects with the seven keys read in
        // parseCachedCameras; when the key is absent the default "" skips parsing.
        cachedCameraJson = prefs.getString("cameraList", "");
        Log.d("CameraListingFragment", "cameraAllArr: " + cachedCameraJson);
        // All lists and the flags are emptied before reloading, because the task appends to
        // cameraWsList and selectionFlags rather than replacing them.
        cameraSpList.clear();
        cameraWsList.clear();
        cameraList.clear();
        // The existing adapter reads the now-empty cameraList, so notifying it clears the rows
        // while the request runs.
        if (cameraAdapter != null) {
            cameraAdapter.notifyDataSetChanged();
        }
        selectionFlags.clear();

        //Parse the camera to list
        if (!cachedCameraJson.equalsIgnoreCase("")) {
            hasCachedCameras = true;
            parseCachedCameras();
        }

        //Check network and then load cameras. If not, show connection error
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Each call creates a fresh task, since an AsyncTask instance can be executed only
                // once.
                new GetCamerasTask(getCamerasAction, token, type).execute();
                CommonUtilities.loggedOutFlag = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    //This method to get all the information from login and initialize it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preferences file that loadCameras reads the cached camera list from; it is set here
        // so it exists before onCreateView starts the first load.
        prefs = getActivity().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());
        // When no session is active, token and userType stay empty strings and the request is sent
        // with them.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }
        //Get bundle information from it's parent and check for the parents fragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("CameraListingFragment", "bundle: " + bundle);
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.getAvailabilityMap();

        // Uses the filter from createRefreshFilter; onDestroy removes this registration.
        getActivity().registerReceiver(cameraReceiver, createRefreshFilter());
    }

    //This method to parse the camera and save it to the list
    public void parseCachedCameras() {
        try {
            // Text that is not a JSON array throws at once, leaving cameraSpList empty.
            JSONArray cameraArr = new JSONArray(cachedCameraJson);
            for (int i = 0; i < cameraArr.length(); i++) {
                JSONObject object = cameraArr.getJSONObject(i);
                // getString throws when a key is missing, which ends the loop; entries already
                // added stay, so with a bad third entry the list keeps the first two.
                String id = object.getString("id");
                String name = object.getString("name");
                String brand = object.getString("brand");
                String model = object.getString("model");
                String location = object.getString("location");
                String url = object.getString("url");
                // The cached flag is kept as text and later compared against "Y" ignoring case
                // when rows are chosen.
                String selected = object.getString("selected");

                HashMap<String, Object> camera = new HashMap<>();
                camera.put("id", id);
                camera.put("name", name);
                camera.put("brand", brand);
                camera.put("model", model);
                camera.put("location", location);
                camera.put("url", url);
                camera.put("selected", selected);
                cameraSpList.add(camera);
            }
            Log.d("CameraListingFragment", "shared pref cameraSpList: " + cameraSpList);
        } catch (JSONException e) {
            Log.d("CameraListingFragment", "JSON error: " + e.getMessage());
        }
    }

    //This method to setup the listener in this fragment
    public void setupListeners() {
        // The first load starts here, after initViews, so the task's onPostExecute can find the
        // layouts it toggles.
        loadCameras(userType.toUpperCase(Locale.ENGLISH));
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whatever lies below this fragment on the back stack and hides the
                // action bar that initViews had shown.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new CameraSelectionFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction;

                // The list passed on is the one whose "selected" flags chose the shown rows, so
                // the selection screen starts from the same choice.
                ArrayList<HashMap<String, Object>> cameraAll = new ArrayList<>();

                // Use the cached list when it matches the list from the server
                if (allSelected) {
                    cameraAll = cameraSpList;
                } else {
                    cameraAll = cameraWsList;
                }

                // The list is scrolled back to its top before it is hidden, but only when it has
                // rows.
                if(cameraList.size() > 0) {
                    cameraRecyclerView.smoothScrollToPosition(0);
                }

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "CameraListingFragment");
                // The list goes into the bundle as a Serializable, which ArrayList holding
                // HashMaps of strings satisfies.
                bundle.putSerializable("cameraList", cameraAll);
                fragment.setArguments(bundle);

                transaction = fragmentManager.beginTransaction();
                // Hiding rather than replacing keeps this fragment's view, so popping the back
                // stack shows the same list again without a new onCreateView or load.
                transaction.hide(CameraListingFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("CameraListingFragment");
                transaction.commit();
            }
        });

    }

    //Cameralist adapter
    public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.ViewHolder> {
        /**
         * Holds the list given to the constructor, which onPostExecute sets to the fragment's
         * cameraList.
         */
        private ArrayList<HashMap<String, Object>> cameras = new ArrayList<>();

        public CameraAdapter(ArrayList<HashMap<String, Object>> cameras) {
            this.cameras = cameras;
        }

        @Override
        public CameraAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the single-camera layout without attaching, as
            // RecyclerView adds it itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_camera_item, parent, false);
            CameraAdapter.ViewHolder dataViewHolder = new ViewHolder(v);
            return dataViewHolder;
        }

        @Override
        public void onBindViewHolder(CameraAdapter.ViewHolder holder, int position) {
            // Values are copied into finals so the click listeners below capture this row's
            // camera, not whatever the holder shows after it is rebound.
            final String cameraId = (String) cameras.get(position).get("id");
            final String cameraName = (String) cameras.get(position).get("name");
            final String cameraBrand = (String) cameras.get(position).get("brand");
            final String cameraModel = (String) cameras.get(position).get("model");
            final String cameraLocation = (String) cameras.get(position).get("location");
            final String cameraUrl = (String) cameras.get(position).get("url");
            holder.nameText.setText(cameraName);
            // A JSON null location arrives through getString as the text "null" and is shown as a
            // dash.
            holder.locationText.setText(cameraLocation.equalsIgnoreCase("null") ? "-" : cameraLocation);
            holder.liveView.getSettings().setBuiltInZoomControls(false);
            holder.liveView.getSettings().setDisplayZoomControls(false);
            holder.liveView.getSettings().setSupportZoom(false);
            // Wide viewport with overview mode scales the page out to fit the row's width, and
            // zoom is switched off above so the page cannot be zoomed inside the list.
            holder.liveView.getSettings().setUseWideViewPort(true);
            holder.liveView.getSettings().setLoadWithOverviewMode(true);
            holder.liveView.getSettings().setJavaScriptEnabled(true);
            // A new client per bind; it only logs page events and cancels loads that hit
            // certificate errors.
            holder.liveView.setWebViewClient(new myWebViewClient());
            // Each bind loads the URL again, so a recycled row replaces the previous camera's page
            // with this one.
            holder.liveView.loadUrl(cameraUrl);
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(getActivity(), CameraDetailsActivity.class);
                        intent.putExtra("cameraId", cameraId);
                        intent.putExtra("cameraName", cameraName);
                        intent.putExtra("cameraBrand", cameraBrand);
                        intent.putExtra("cameraModel", cameraModel);
                        intent.putExtra("cameraLocation", cameraLocation);
                        intent.putExtra("cameraUrl", cameraUrl);
                        getActivity().startActivity(intent);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("CameraListingFragment", "Index out of bound Error :" + e.getMessage());
                    }
                }
            });
            // Same intent as the row's listener, so a tap on the overlay image opens the same
            // camera's details.
            holder.overlayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(getActivity(), CameraDetailsActivity.class);
                        intent.putExtra("cameraId", cameraId);
                        intent.putExtra("cameraName", cameraName);
                        intent.putExtra("cameraBrand", cameraBrand);
                        intent.putExtra("cameraModel", cameraModel);
                        intent.putExtra("cameraLocation", cameraLocation);
                        intent.putExtra("cameraUrl", cameraUrl);
                        getActivity().startActivity(intent);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("CameraListingFragment", "Index out of bound Error :" + e.getMessage());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the fragment's cameraList rather than the cameras field; both refer to one
            // list because onPostExecute passes cameraList to the constructor.
            return cameraList.size();
        }

        /**
         * Looks up the row's views once per inflation so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText, locationText;
            private WebView liveView;
            private LinearLayout rootLayout;
            private ImageView overlayImage;

            public ViewHolder(View v) {
                super(v);
                nameText = (TextView) v.findViewById(R.id.tv_camera_name);
                locationText = (TextView) v.findViewById(R.id.tv_camera_location);
                liveView = (WebView) v.findViewById(R.id.wv_live_view);
                rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
                overlayImage = (ImageView) v.findViewById(R.id.img_overlay);
            }

        }
    }

    //This class to handle a task to get all the camera.
    private class GetCamerasTask extends AsyncTask<Void, Void, Void> {
        /**
         * A new WebService per task; its sendRequest runs on the background thread, where blocking
         * is acceptable.
         */
        WebService service = new WebService();
        private final String type;
        private final String token;
        private final String action;
        /**
         * Rows chosen for display by this task; they reach cameraList only in onPostExecute on the
         * UI thread.
         */
        private final ArrayList<HashMap<String, Object>> loadedCameras = new ArrayList<>();

        GetCamerasTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The shared requestParams is filled on the worker thread; the type arrives
            // upper-cased from loadCameras.
            requestParams.put("sAction", action);
            requestParams.put("sToken", this.token);
            requestParams.put("sType", this.type);

            response = service.sendRequest(requestParams);
            // Boolean.parseBoolean ignores case and treats anything but "true" as false, so any
            // other value takes the error branch, which reads "error".
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", response + "");

            if (success) {
                try {
                    // Only the getCameras action parses camera data, and loadCameras creates tasks
                    // only with that action.
                    if (action == getCamerasAction) {
                        cameraData = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < cameraData.length(); i++) {
                            JSONObject cameraObject = cameraData.getJSONObject(i);

                            // A missing key throws and ends parsing: cameraWsList keeps the
                            // entries read so far, loadedCameras stays empty, and success remains
                            // true, so an empty list is shown.
                            cameraIdTemp = cameraObject.getString("id");
                            cameraNameTemp = cameraObject.getString("name");
                            cameraBrandTemp = cameraObject.getString("brand");
                            cameraModelTemp = cameraObject.getString("model");
                            cameraLocationTemp = cameraObject.getString("location");
                            cameraUrlTemp = cameraObject.getString("url");

                            HashMap<String, Object> camera = new HashMap<>();
                            camera.put("id", cameraIdTemp);
                            camera.put("name", cameraNameTemp);
                            camera.put("brand", cameraBrandTemp);
                            camera.put("model", cameraModelTemp);
                            camera.put("location", cameraLocationTemp);
                            camera.put("url", cameraUrlTemp);
                            // Server order decides the default selection: indices 0 to 4 get "Y",
                            // so with seven cameras five are marked and two are not.
                            if (i < 5) {
                                camera.put("selected", "Y");
                            } else {
                                camera.put("selected", "N");
                            }
                            cameraWsList.add(camera);
                        }

                        allSelected = false;
                        // Lists are compared position by position by id, ignoring case, so the
                        // same cameras in another order give "N" flags; two empty lists add no
                        // flags and leave allSelected false.
                        if (cameraSpList.size() == cameraWsList.size()) {
                            for (int j = 0; j < cameraSpList.size(); j++) {
                                if (cameraSpList.get(j).get("id").toString().equalsIgnoreCase(cameraWsList.get(j).get("id").toString())) {
                                    selectionFlags.add("Y");
                                } else {
                                    selectionFlags.add("N");
                                }
                            }

                            // allSelected ends true only when every flag is "Y". The first "N"
                            // sets it false and stops the scan, so flags Y, Y, N give false.
                            // allSelected is reset to false before this size check, so it stays
                            // false when the sizes differ.
                            if (selectionFlags.size() > 0) {
                                for (int k = 0; k < selectionFlags.size(); k++) {
                                    if (selectionFlags.get(k).equalsIgnoreCase("Y")) {
                                        allSelected = true;
                                    } else {
                                        allSelected = false;
                                        break;
                                    }
                                }
                            }
                        }
                        // With allSelected the cache's own flags choose the rows; a cache of seven
                        // where only the second and fifth are "Y" shows two rows.
                        if (allSelected) {
                            for (int l = 0; l < cameraSpList.size(); l++) {
                                if (cameraSpList.get(l).get("selected").toString().equalsIgnoreCase("Y")) {
                                    // Each chosen row is a fresh map copied from its source entry,
                                    // so loadedCameras shares no map with cameraSpList or
                                    // cameraWsList.
                                    HashMap<String, Object> camera = new HashMap<>();
                                    camera.put("id", cameraSpList.get(l).get("id").toString());
                                    camera.put("name", cameraSpList.get(l).get("name").toString());
                                    camera.put("brand", cameraSpList.get(l).get("brand").toString());
                                    camera.put("model", cameraSpList.get(l).get("model").toString());
                                    camera.put("location", cameraSpList.get(l).get("location").toString());
                                    camera.put("url", cameraSpList.get(l).get("url").toString());
                                    camera.put("selected", cameraSpList.get(l).get("selected").toString());
                                    loadedCameras.add(camera);
                                }
                            }
                        } else {
                            // Otherwise the server's default flags apply, giving at most the first
                            // five cameras.
                            for (int m = 0; m < cameraWsList.size(); m++) {
                                if (cameraWsList.get(m).get("selected").toString().equalsIgnoreCase("Y")) {
                                    HashMap<String, Object> camera = new HashMap<>();
                                    camera.put("id", cameraWsList.get(m).get("id").toString());
                                    camera.put("name", cameraWsList.get(m).get("name").toString());
                                    camera.put("brand", cameraWsList.get(m).get("brand").toString());
                                    camera.put("model", cameraWsList.get(m).get("model").toString());
                                    camera.put("location", cameraWsList.get(m).get("location").toString());
                                    camera.put("url", cameraWsList.get(m).get("url").toString());
                                    camera.put("selected", cameraWsList.get(m).get("selected").toString());
                                    loadedCameras.add(camera);
                                }
                            }
                        }

                        Log.d("CameraListingFragment", "finalize cameralist: " + loadedCameras.size() + " " + loadedCameras);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("CameraListingFragment", "Fail to catch json data. ");
                }
            } else {
                // On failure nothing is parsed and loadedCameras stays empty; the error text is
                // kept in errorMessage.
                errorMessage = response.get("error").toString();
                Log.e("CameraListingFragment", "Couldn't get any data from the url");
            }

        return null;
    }

    @Override
            protected void onPostExecute (Void aVoid){
        super.onPostExecute(aVoid);

        // The dialog from onPreExecute is dismissed on every outcome, before the isAdded check.
        CommonUtilities.dismissProgressDialog();

        // All view work is skipped when the fragment was detached while the request ran.
        if (isAdded()) {
            if (success) {
                cameraAccessLayout.setVisibility(View.VISIBLE);
                noCameraAccessLayout.setVisibility(View.GONE);
                // The eye icon is shown only after a successful load, so the selection screen
                // opens only once a load has succeeded.
                toolbarIcon.setVisibility(View.VISIBLE);

                Log.d("Robin", String.valueOf(cameraData == null ? 0 : cameraData.length()));
                // cameraList is cleared and refilled in place, so the adapter created below and
                // the notify in loadCameras both act on this one list.
                cameraList.clear();
                cameraList.addAll(loadedCameras);

                try {
                    if (getActivity() != null) {
                        Log.d("CameraListingFragment", "cameraSpList: " + cameraSpList.size() + " " + cameraSpList);
                        Log.d("CameraListingFragment", "cameraWsList: " + cameraWsList.size() + " " + cameraWsList);
                        Log.d("CameraListingFragment", "Cameralist: " + cameraList.size() + " " + cameraList);

                        try {
                            // Clearing the recycled pool drops rows built for the previous adapter
                            // before the new adapter is attached.
                            cameraRecyclerView.getRecycledViewPool().clear();
                            cameraAdapter = new CameraAdapter(cameraList);
                            cameraAdapter.notifyDataSetChanged();
                            cameraRecyclerView.setAdapter(cameraAdapter);
                        } catch (IndexOutOfBoundsException e) {
                            Log.d("CameraListingFragment", "IOOBE error: " + e.getMessage());
                        }
                    }

                } catch (Exception e) {
                    Log.e("CameraListingFragment", "Error :" + e.getMessage());
                }
            }else {
                // On a failed request the list area is swapped for the no-access layout and the
                // eye icon is hidden, so the selection screen cannot be opened.
                cameraAccessLayout.setVisibility(View.GONE);
                noCameraAccessLayout.setVisibility(View.VISIBLE);
                toolbarIcon.setVisibility(View.GONE);
            }
        }
    }

        @Override
        protected void onPreExecute () {
        // Runs on the UI thread before doInBackground, so the loading dialog is up while the
        // request is sent.
        super.onPreExecute();

        //Display dialog for loading
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Each callback logs the event for the row's live view, and a certificate error cancels the load.
     */
    public class myWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("CameraListingFragment", "onpagefinished");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only logs; load failures leave the row and the list as they are.
            Log.d("CameraListingFragment", "onreceivederror");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d("CameraListingFragment", "onreceivedhttperror");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("CameraListingFragment", "onreceivedsslerror");
            // Cancelling stops the page from loading, so that row keeps its name and location but
            // shows no camera page.
            handler.cancel();
        }
    }
}
