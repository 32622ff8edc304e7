/*
 * Shows a paged list of this device's visits with status "I", fetched from the web service 20 rows
 * at a time. onCreate reads the session and the device's Android ID. onCreateView wires the views,
 * pull-to-refresh and an end-of-list scroll listener, then calls loadVisits for offset 0.
 * loadVisits checks the network and host and starts a GetMyVisit task: its background step parses
 * one page into row maps, and its UI step appends them to visitList, builds or notifies the
 * adapter and picks the empty-message or list layout. lastCount, loadedCount and loadingMore are
 * shared by the scroll listener, the task and cancelPageLoad to keep paging in step.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyVisitsAdapter;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screens opened from here are added to R.id.frame_container while this fragment is hidden, and
 * the transaction goes on the back stack, so going back shows this fragment with its loaded list
 * intact.
 */
public class MyVisitCheckedInForVisitorFragment extends Fragment 
{

    private ListView listView ;
    private LinearLayout contactParent, msgLayout, showLayout, filterLayout;
    private TextView msgText;
    ProgressDialog progressDialog;
    private Button preRegisterButton;
    private ImageView filterImage;
    private SwipeRefreshLayout swipeRefresh;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Filled from the session in onCreate only when the user is logged in, otherwise left empty;
     * userType is passed to prepareNavigation before each navigation.
     */
    private  String token = "", userId = "", companyId = "", userType = "";

    /**
     * Not read by GetMyVisit, which keeps its own response and success so each task acts only on
     * its own result.
     */
    HashMap<String,Object> response;
    boolean success;

    /**
     * Written by each GetMyVisit task with the page it parsed; its length advances loadedCount.
     */
    JSONArray visits;
    String connectionMessage;

    /**
     * Each task replaces this with a fresh RequestParams before adding parameters, so values from
     * an earlier page do not carry over.
     */
    RequestParams request = new RequestParams();
    /**
     * The device's Android ID, read in onCreate and sent with every request as sDeviceId; no user
     * id or token goes into the request.
     */
    private String deviceId;

    /**
     * True until the first task finishes. It makes that task use the inline loading indicator
     * instead of the progress dialog, and it makes the first successful result switch to the list
     * layout.
     */
    boolean firstLoad = true;

    /**
     * Rows received since the last reset, added in the background step before rows are parsed. A
     * refresh sets it to 0. It gates the scroll listener and decides between the empty message and
     * the end-of-list toast.
     */
    int loadedCount;
    MyVisitsAdapter adapter;
    private SessionManager sessionManager;

    ArrayList<HashMap<String,Object>> visitList = new ArrayList<HashMap<String,Object>>();

    final int pageSize = 20;
    /**
     * Offset of the newest page requested; each scroll step adds pageSize, e.g. 0, 20, 40.
     */
    int lastCount	= 0;
    /**
     * Blocks a second scroll request until the current one succeeds or cancelPageLoad clears it.
     */
    Boolean loadingMore = false;

    ImageLoader instance;

    public MyVisitCheckedInForVisitorFragment()
    {
        // ImageLoader.getInstance returns the shared singleton, so every instance of this fragment
        // holds the same loader.
        this.instance = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_my_visits_for_visitor,container,false);

        msgLayout 		= (LinearLayout) rootView.findViewById(R.id.linear_msg);
        msgText 		= (TextView) rootView.findViewById(R.id.tv_msg);

        listView		= (ListView) rootView.findViewById(R.id.listView);
        loadingIndicator    = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);

        contactParent   = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        showLayout      = (LinearLayout) rootView.findViewById(R.id.linear_show);
        filterLayout    = (LinearLayout) rootView.findViewById(R.id.ll_filter);
        filterImage     = (ImageView) rootView.findViewById(R.id.img_filter);
        preRegisterButton   = (Button) rootView.findViewById(R.id.btn_pre_register);

        // Opens the neighbourhood search over this list; FRAGMENT_FROM names this fragment as the
        // one that launched it.
        preRegisterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CommonUtilities.prepareNavigation(getActivity(),userType);

                Fragment fr = new SearchNeighbourhoodFragmentNew();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","MyVisitCheckedInForVisitorFragment");
                fr.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fr);

                // Hiding rather than replacing keeps this fragment's views and loaded rows alive
                // until the back stack pops.
                fragmentTransaction.hide(MyVisitCheckedInForVisitorFragment.this);
                fragmentTransaction.addToBackStack("MyVisitCheckedInForVisitorFragment");
                fragmentTransaction.commit();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // A refresh restarts paging from offset 0. The list is emptied and the adapter
                // notified first, so the ListView never draws removed rows. Both counters are then
                // reset, so the new first page builds a new adapter.
                if (CommonUtilities.isNetworkAvailable(getActivity()))
                {
                    if(CommonUtilities.isHostReachable())
                    {
                        swipeRefresh.setRefreshing(true);

                        visitList.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        loadedCount = 0;
                        lastCount 	= 0;
                        loadVisits(lastCount, pageSize);
                        CommonUtilities.loggedOutFlag = false;

                    } else
                        {
                        // Neither failure branch touches visitList, so a refresh that cannot start
                        // leaves the current rows on screen.
                        CommonUtilities.dismissProgressDialog();
                        String message= getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(),message,false);
                    }
                }
                else
                {
                    CommonUtilities.dismissProgressDialog();
                    String message= getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(),message,false);
                 }

                // The swipe spinner stops as soon as the request is started or refused; the task
                // shows its own indicator while it runs.
                swipeRefresh.setRefreshing(false);
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The outer test skips callbacks while the list holds more rows than have been
                // received, and also lists short enough to fit on screen. The inner test fires
                // only at the very bottom and when the row count is a whole number of pages. E.g.
                // with 20 rows and 8 visible from row 12, 12 + 8 = 20 and 20 % 20 = 0, so the page
                // at offset 20 is requested. After a short page of 35 rows, 35 % 20 != 0, so no
                // more pages are requested.
                if(loadedCount >= totalItemCount && totalItemCount > visibleItemCount)
                {
                    // I load the next page of results when a user scrolls to the end of the list.
                    if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0 && !loadingMore)
                    {
                        // Set before the request so repeated onScroll calls at the bottom do not
                        // ask for the same page twice.
                        loadingMore 	= true;
                        lastCount 		+= pageSize;
                        loadVisits(lastCount, pageSize);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int i)
            {

            }
        });

        // Load the first page of visits
        loadVisits(lastCount, pageSize);


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and reused by every later task for its loading dialog.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        if(sessionManager.isLoggedIn()){
            sessionManager.redirectToLogin();
            HashMap<String, String> user_details = sessionManager.getUserDetails();

            token = user_details.get("token");
            userId = user_details.get("userid");
            companyId = user_details.get("companyid");
            userType = user_details.get("usertype");
        }

        // ANDROID_ID identifies this device; it is the only identity sent with the visit request.
        deviceId= Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d("MyVisitCheckedInForVisitorFragment","android id: " + deviceId);
    }

    /**
     * One task per page request. It keeps its own offset, limit and parsed rows, so onPostExecute
     * works on this task's page. visitList and the adapter change only in onPostExecute on the UI
     * thread; visits and loadedCount are written in the background step.
     */
    private class GetMyVisit extends AsyncTask<Void, Void, Void>
    {
        WebService webService		= new WebService();
        private final int offset, limit;
        private final String action = "getMyVisitsForVisitor";
        private final String deviceId;
        /**
         * Status code from loadVisits, "I" in every call shown, sent as sStatus.
         */
        private String status;
        private HashMap<String,Object> response;
        private boolean success;
        private final ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();

        GetMyVisit(int offset, int limit, String status, String deviceId)
        {
            this.offset 		= offset;
            this.limit 		= limit;
            this.status = status;
            this.deviceId = deviceId;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Building Parameters
            request = new RequestParams();

            request.put("sAction", action);
            request.put("sDeviceId", deviceId);
            // The page position sent is the fragment's lastCount and pageSize as they stand when
            // this runs, not this task's offset and limit fields.
            request.put("iLastCount",lastCount);
            request.put("iLimit",pageSize);
            request.put("sStatus",status);
            // Blocks this worker thread until the service answers; the map is read for success
            // here, and for data or error later.
            response = webService.sendRequest(request);

            // parseBoolean is true only for the text "true" in any case, so a Boolean true or the
            // string "true" counts as success and anything else, such as "1", does not.
            success  = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success)
            {
                try
                {
                    // If data is not JSON array text, JSONException goes to the catch below, and
                    // onPostExecute still runs with success true and no rows.
                    visits		= new JSONArray(response.get("data").toString());

                    // Counted before the loop, so loadedCount grows by the full page length even
                    // if a row below fails to parse.
                    loadedCount += visits.length();

                    for(int q = 0; q < visits.length(); q++)
                    {
                        // getString throws when a key is missing, which stops the loop at that
                        // row. Rows already collected are kept and shown, and the rest of the page
                        // is dropped.
                        JSONObject inner = visits.getJSONObject(q);

                        String visitorId = inner.getString("VisitorId");
                        String ownerName = inner.getString("OwnerName");
                        String visitDate = inner.getString("VisitDate");
                        String visitTime = inner.getString("VisitTime");
                        String trackingNo = inner.getString("TrackingNo");
                        String status = inner.getString("Status");
                        String gender = inner.getString("OwnerGender");
                        String photo = inner.getString("Photo");


                        // Keys repeat the JSON names so the adapter and the click handler can read
                        // them back, e.g. VisitorId.
                        HashMap<String,Object> map = new HashMap<String,Object>();

                        map.put("VisitorId", visitorId);
                        map.put("OwnerName", ownerName);
                        map.put("VisitDate", visitDate);
                        map.put("VisitTime", visitTime);
                        map.put("TrackingNo", trackingNo);
                        map.put("Status", status);
                        map.put("OwnerGender", gender);
                        map.put("Photo", photo);

                        // Rows are collected here and added to the list the adapter holds in
                        // onPostExecute, which then creates or notifies the adapter.
                        rows.add(map);
                    }
                }
                catch(JSONException jEx)
                {
                    jEx.printStackTrace();
                    Log.d("MyVisitCheckedInForVisitorFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("MyVisitCheckedInForVisitorFragment","Couldn't get any data from the url");
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // This picks the same indicator onPreExecute showed for the first task, because
            // firstLoad is cleared only at the end of this method.
            if(!firstLoad)
            {
                progressDialog.dismiss();
            }
            else
            {
                CommonUtilities.hideLoader(loadingIndicator);
            }

            if(success)
            {
                // Appending here, on the UI thread, keeps every change to visitList on the main
                // thread, where the adapter reads it.
                visitList.addAll(rows);
                // Only the first successful load switches contactParent to the list layout.
                if(firstLoad)
                    showOnlyView(showLayout);

                // Offset 0, from the first load or a refresh, gets a fresh adapter over visitList.
                // Later pages only notify the existing adapter, which shares the same list.
                if (offset == 0)
                {
                    //Set adapter to listView

                    try
                    {
                        //Set adapter to listview
                        adapter = new MyVisitsAdapter(getActivity(),
                                visitList,
                                R.layout.list_single_resident_visitor_item,
                                new String[]{},
                                new int[]{});


                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
                            {
                                if(CommonUtilities.rowTapAllowed)
                                {
                                    // Cleared before navigating so that a second tap, while this
                                    // flag stays false, cannot open another detail screen.
                                    CommonUtilities.rowTapAllowed  = false;

                                    CommonUtilities.prepareNavigation(getActivity(),userType);

                                    // Reads back the VisitorId stored for that row in
                                    // doInBackground.
                                    String visitorId = ((HashMap<String,String>)adapter.getItem(pos)).get("VisitorId");

                                    //Navigate to visit detail page
                                    Fragment fr = new MyVisitDetailForVisitorFragment();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID",visitorId);
                                    // caller tells the detail screen which list opened it.
                                    bundle.putString("caller","MyVisitCheckedFragment");
                                    fr.setArguments(bundle);

                                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                    fragmentTransaction.hide(MyVisitCheckedInForVisitorFragment.this);
                                    fragmentTransaction.add(R.id.frame_container, fr);

                                    fragmentTransaction.addToBackStack("MyVisitCheckedIn");
                                    fragmentTransaction.commit();
                                }
                                else
                                {
                                    Log.d("MyVisitCheckedInForVisitorFragment","flag disable");
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.e("MyVisitCheckedInForVisitorFragment","ERROR :" + e.getMessage());
                    }

                }
                else
                {
                    adapter.notifyDataSetChanged();
                }

                // Lets the next scroll to the bottom request another page.
                loadingMore 	= false;
            }
            else
            {
                // "No Record" means the page came back empty. With nothing loaded since the last
                // reset, the message layout replaces the list; otherwise the user is told there
                // are no more visits. Any other error rolls the page offset back.
                if(response.get("error").equals("No Record"))
                {
                    Log.d("Alex", String.valueOf(loadedCount));
                    if (loadedCount == 0)
                    {
                        showOnlyView(msgLayout);
                        listView.setVisibility(View.GONE);
                        msgLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A limit of 1 suppresses the end-of-list toast, as does a screen left
                        // meanwhile (a detached fragment has no resources).
                        if (this.limit != 1 && isAdded())
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.txt_no_more_visit),
                                    Toast.LENGTH_LONG).show();
                    }
                }
                else
                    cancelPageLoad(offset);
            }

            // Cleared after the first task finishes, whether or not it succeeded, so every later
            // task uses the progress dialog.
            firstLoad = false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The first load shows the inline indicator. Later loads show a dialog that Back
            // cannot cancel, covering the list while a page loads.
            if(firstLoad)
            {
                CommonUtilities.showLoader(loadingIndicator);
            }
            else
            {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                // Set after show() so the dialog's own layout, installed when it is first created
                // during show(), does not replace the loading view.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }
    }

    /**
     * Starts a task only when a network is available and the host is reachable. Otherwise it
     * undoes the page step with cancelPageLoad and shows a message dialog, leaving visitList as it
     * is.
     */
    private void loadVisits(int offset, int limit)
    {
        //Check if network is available than it's ok, else popup notification
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isHostReachable())
            {
                new GetMyVisit(offset,
                        limit,
                        "I",
                        deviceId)
                    .execute();
            }
            else
                {
                CommonUtilities.dismissProgressDialog();
                cancelPageLoad(offset);
                String message 	= getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),
                        message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            cancelPageLoad(offset);
            connectionMessage 	= getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),
                    connectionMessage, false);
        }
    }

    /**
     * Undoes the scroll listener's lastCount step so the next scroll to the bottom asks for the
     * same page again. E.g. a failed request at offset 40 while lastCount is 40 sets lastCount to
     * 20 and clears loadingMore. A failure at offset 0 changes nothing. A stale failure whose
     * offset no longer equals lastCount, say after a refresh reset it to 0, is ignored.
     */
    private void cancelPageLoad(int offset)
    {
        if (offset > 0 && lastCount == offset)
        {
            lastCount 	= offset - pageSize;
            loadingMore 	= false;
        }
    }

    /**
     * Hides every child of contactParent and then shows the given view, so when view is one of
     * those children it is the only one visible.
     */
    private void showOnlyView(View view)
    {
        int childCount = contactParent.getChildCount();
        for (int i = 0; i < childCount; i++)
            contactParent.getChildAt(i).setVisibility(View.GONE);

        view.setVisibility(View.VISIBLE);
    }


}
