package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportPendingFragment
  extends Fragment
{
  ProgressDialog progressDialog;
  private SessionManager sessionManager;
  private String token = "";
  private String userId = "";
  private String companyId = "";
  private String userType = "";
  private String adminRole = "";
  private String reportUserType = "";
  private String fragmentFrom = "";
  private String fragmentFromRoot = "";
  private ReqReportTask reportTask = null;
  HashMap<String, Object> response;
  RequestParams requestParams = new RequestParams();
  Boolean success;
  JSONArray dataArray;
  JSONArray typeArray;
  ArrayList<HashMap<String, Object>> reportList = new ArrayList();
  private ListView reportListView;
  private TextView incidentCountView;
  private TextView noReportView;
  private LinearLayout descriptionLayout;
  private LinearLayout noReportLayout;
  private CustomReportAdapter reportAdapter;
  private String totalCount;
  private String typeId;
  private String typeName;
  private String typeStatus;
  private String latestReportTime;
  private String latestUpdateTime;
  private String count;
  /**
   * Reloads the list whenever the refresh_report_listing broadcast arrives. It is registered in
   * onCreate() and unregistered in onDestroy().
   */
  private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      Log.d("ReportPendingFragment", "report received: " + paramAnonymousIntent.getAction());
      if (paramAnonymousIntent.getAction().equals("com.ixririx.pruksa.refresh_report_listing")) {
        ReportPendingFragment.this.loadReports();
      }
    }
  };
  
  /**
   * Only the refresh action passes this filter, so the action check in onReceive always matches
   * for broadcasts delivered through it.
   */
  private static IntentFilter createRefreshFilter()
  {
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("com.ixririx.pruksa.refresh_report_listing");
    return localIntentFilter;
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    Log.d("ReportPendingFragment", "DESTROY");
    // Pairs with the registerReceiver call in onCreate(). Each registration needs exactly one unregister.
    getActivity().unregisterReceiver(this.refreshReceiver);
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.fragment_report_new, paramViewGroup, false);
    this.descriptionLayout = ((LinearLayout)localView.findViewById(R.id.ll_description));
    this.descriptionLayout.setBackgroundColor(Color.parseColor("#ffd3d4"));
    this.incidentCountView = ((TextView)localView.findViewById(R.id.tv_incident_count));
    this.noReportLayout = ((LinearLayout)localView.findViewById(R.id.ll_no_report));
    this.noReportView = ((TextView)localView.findViewById(R.id.tv_no_report));
    this.reportListView = ((ListView)localView.findViewById(R.id.lvReport));
    // Every new view starts a fresh request, and loadReports empties reportList before it does.
    loadReports();
    return localView;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.progressDialog = new ProgressDialog(getActivity());
    this.sessionManager = new SessionManager(getActivity().getApplicationContext());
    this.sessionManager.redirectToLogin();
    HashMap localHashMap = this.sessionManager.getUserDetails();
    this.token = ((String)localHashMap.get("token"));
    this.userId = ((String)localHashMap.get("userid"));
    this.companyId = ((String)localHashMap.get("companyid"));
    this.userType = ((String)localHashMap.get("usertype"));
    // Resident types map to RESIDENT and the four staff-side types map to ADMIN. Any other type
    // leaves reportUserType empty. userType must be non-null here.
    if ((!this.userType.equalsIgnoreCase("RESIDENT")) && (!this.userType.equalsIgnoreCase("RESIDENTOWNER")))
    {
      if ((this.userType.equalsIgnoreCase("COMMITTEE")) || (this.userType.equalsIgnoreCase("STAFF")) || (this.userType.equalsIgnoreCase("OWNER")) || (this.userType.equalsIgnoreCase("COMMUNITY"))) {
        this.reportUserType = "ADMIN";
      }
    }
    else {
      this.reportUserType = "RESIDENT";
    }
    // adminRole is set only for Owner and Staff, a narrower set than the ADMIN report type above.
    if ((this.userType.equalsIgnoreCase("Owner")) || (this.userType.equalsIgnoreCase("Staff"))) {
      this.adminRole = "ADMIN";
    }
    Bundle localBundle = getArguments();
    // With no arguments both origins stay empty. With arguments, a missing key gives null.
    if (localBundle != null)
    {
      this.fragmentFrom = localBundle.getString("FRAGMENT_FROM");
      this.fragmentFromRoot = localBundle.getString("FRAGMENT_FROM_ROOT");
      Log.d("ReportPendingFragment", "bundle: " + localBundle);
    }
    getActivity().registerReceiver(this.refreshReceiver, createRefreshFilter());
  }
  
  public void loadReports()
  {
    String str;
    // No network and a failed host check both show a dialog and start no request.
    if (CommonUtilities.isNetworkAvailable(getActivity()))
    {
      if (CommonUtilities.isHostReachable())
      {
        // The task's rows replace reportList when it finishes. The list is emptied first so no
        // stale rows stay on screen while it runs.
        this.reportList.clear();
        if (this.reportAdapter != null) {
          this.reportAdapter.notifyDataSetChanged();
        }
        new ReqReportTask(this.token, this.reportUserType).execute(new Void[0]);
        CommonUtilities.loggedOutFlag = false;
        return;
      }
      CommonUtilities.dismissProgressDialog();
      str = getResources().getString(R.string.lost_connection_to_host);
    }
    else
    {
      CommonUtilities.dismissProgressDialog();
      str = getResources().getString(R.string.no_internet_connection);
    }
    CommonUtilities.showMessageDialog(getActivity(), str, false);
  }
  
  public class CustomReportAdapter
    extends SimpleAdapter
    implements Filterable
  {
    public LayoutInflater inflater = null;
    private Context context;
    private ArrayList<HashMap<String, Object>> items = new ArrayList();
    private ArrayList<ProgressBar> progressBars = new ArrayList();
    
    @SuppressWarnings("unchecked")
    public CustomReportAdapter(Context paramContext, List<? extends Map<String, ?>> paramList, int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
      super(paramContext, paramList, paramInt, paramArrayOfString, paramArrayOfInt);
      this.context = paramContext;
      // items is the same list object as reportList, so rows the task adds later are visible
      // through it.
      items = (ArrayList)paramList;
      this.inflater = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
      Log.d("ReportPendingFragment", "reportList: " + this.items);
    }
    
    /**
     * Rows are inflated from list_single_report_new and cached in a ViewHolder tag. Converted
     * views reuse that holder.
     */
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      try
      {
        ViewHolder localViewHolder;
        if (paramView == null)
        {
          paramView = this.inflater.inflate(R.layout.list_single_report_new, null);
          localViewHolder = new ViewHolder();
          localViewHolder.photoProgress = ((ProgressBar)paramView.findViewById(R.id.pb_photo));
          localViewHolder.titleView = ((TextView)paramView.findViewById(R.id.tv_report_title));
          localViewHolder.titleColors = localViewHolder.titleView.getTextColors();
          localViewHolder.latestReportView = ((TextView)paramView.findViewById(R.id.tv_latest_date));
          localViewHolder.latestUpdateView = ((TextView)paramView.findViewById(R.id.tv_latest_update));
          localViewHolder.countView = ((TextView)paramView.findViewById(R.id.tv_count));
          localViewHolder.swipeLayout = ((SwipeLayout)paramView.findViewById(R.id.sl_reveal));
          // Swiping is turned off on every row.
          localViewHolder.swipeLayout.setSwipeEnabled(false);
          paramView.setTag(localViewHolder);
        }
        else
        {
          localViewHolder = (ViewHolder)paramView.getTag();
        }
        // Each item carries the six string keys written by ReqReportTask.
        HashMap localHashMap = (HashMap)getItem(paramInt);
        String typeName = (String)localHashMap.get("typeName");
        String typeStatus = (String)localHashMap.get("typeStatus");
        String latestReportTime = (String)localHashMap.get("latestReportTime");
        String latestUpdateTime = (String)localHashMap.get("latestUpdateTime");
        String count = (String)localHashMap.get("count");
        localViewHolder.titleView.setText(typeName);
        // Priority sets the title color. A status other than HIGH, MEDIUM or LOW leaves the color
        // the layout gives it, also on a recycled row.
        if (typeStatus.equalsIgnoreCase("HIGH")) {
          localViewHolder.titleView.setTextColor(Color.parseColor("#f00000"));
        } else if (typeStatus.equalsIgnoreCase("MEDIUM")) {
          localViewHolder.titleView.setTextColor(Color.parseColor("#f8ae0d"));
        } else if (typeStatus.equalsIgnoreCase("LOW")) {
          localViewHolder.titleView.setTextColor(Color.parseColor("#31d912"));
        } else {
          localViewHolder.titleView.setTextColor(localViewHolder.titleColors);
        }
        // org.json getString returns the text "null" for a JSON null, so that value and an empty
        // string both show as "-".
        if ((!latestReportTime.equalsIgnoreCase("null")) && (!latestReportTime.equalsIgnoreCase(""))) {
          localViewHolder.latestReportView.setText(ReportPendingFragment.this.getResources().getString(R.string.txt_latest_report) + " " + CommonUtilities.formatDateTime(latestReportTime));
        } else {
          localViewHolder.latestReportView.setText(ReportPendingFragment.this.getResources().getString(R.string.txt_latest_report) + " -");
        }
        if ((!latestUpdateTime.equalsIgnoreCase("null")) && (!latestUpdateTime.equalsIgnoreCase(""))) {
          localViewHolder.latestUpdateView.setText(ReportPendingFragment.this.getResources().getString(R.string.txt_latest_update) + " " + CommonUtilities.formatDateTime(latestUpdateTime));
        } else {
          localViewHolder.latestUpdateView.setText(ReportPendingFragment.this.getResources().getString(R.string.txt_latest_update) + " -");
        }
        localViewHolder.countView.setText(count);
      }
      catch (Exception localException)
      {
        // Any failure is only logged. The row is returned as far as it was filled.
        Log.e("CustomReportAdapter", "Error :" + localException.getMessage());
      }
      return paramView;
    }
    
    private class ViewHolder
    {
      ProgressBar photoProgress;
      TextView titleView;
      TextView latestReportView;
      TextView latestUpdateView;
      TextView countView;
      ColorStateList titleColors;
      SwipeLayout swipeLayout;
      
      private ViewHolder() {}
    }
  }
  
  /**
   * Fetches the report categories with status IN_PROGRESS and fills reportList. Results travel
   * through fragment fields rather than the task's return value.
   */
  public class ReqReportTask
    extends AsyncTask<Void, Void, Boolean>
  {
    private final String action = "getReportsByCategory";
    private final String token;
    private final String userType;
    private final String status;
    private final ArrayList<HashMap<String, Object>> rows = new ArrayList();
    WebService webService = new WebService();
    
    ReqReportTask(String token, String userType)
    {
      this.token = token;
      this.userType = userType;
      this.status = "IN_PROGRESS";
    }
    
    protected Boolean doInBackground(Void... paramVarArgs)
    {
      // A fresh parameter set on each run, so values from an earlier request never carry over.
      ReportPendingFragment.this.requestParams = new RequestParams();
      ReportPendingFragment.this.requestParams.put("sAction", this.action);
      ReportPendingFragment.this.requestParams.put("sToken", this.token);
      ReportPendingFragment.this.requestParams.put("sUserType", this.userType);
      ReportPendingFragment.this.requestParams.put("sType", this.status);
      ReportPendingFragment.this.response = this.webService.sendRequest(ReportPendingFragment.this.requestParams);
      // success is read from the raw response before parsing. A later parse error sets it back to
      // false, so the no-report message is shown instead.
      ReportPendingFragment.this.success = Boolean.valueOf(Boolean.parseBoolean(ReportPendingFragment.this.response.get("success").toString()));
      if (ReportPendingFragment.this.success.booleanValue()) {
        try
        {
          ReportPendingFragment.this.dataArray = new JSONArray(ReportPendingFragment.this.response.get("data").toString());
          // Only the first data element is read. It holds the total and the type array.
          JSONObject dataObject = ReportPendingFragment.this.dataArray.getJSONObject(0);
          ReportPendingFragment.this.totalCount = dataObject.getString("total");
          ReportPendingFragment.this.typeArray = new JSONArray(dataObject.get("type").toString());
          int i = 0;
          while (i < ReportPendingFragment.this.typeArray.length())
          {
            JSONObject typeObject = ReportPendingFragment.this.typeArray.getJSONObject(i);
            ReportPendingFragment.this.typeId = typeObject.getString("typeId");
            ReportPendingFragment.this.typeName = typeObject.getString("typeName");
            ReportPendingFragment.this.typeStatus = typeObject.getString("typeStatus");
            ReportPendingFragment.this.latestReportTime = typeObject.getString("latestReportTime");
            ReportPendingFragment.this.latestUpdateTime = typeObject.getString("latestUpdateTime");
            ReportPendingFragment.this.count = typeObject.getString("count");
            // One map per type, with the keys that getView and the click handler read back.
            HashMap localHashMap = new HashMap();
            localHashMap.put("typeId", ReportPendingFragment.this.typeId);
            localHashMap.put("typeName", ReportPendingFragment.this.typeName);
            localHashMap.put("typeStatus", ReportPendingFragment.this.typeStatus);
            localHashMap.put("latestReportTime", ReportPendingFragment.this.latestReportTime);
            localHashMap.put("latestUpdateTime", ReportPendingFragment.this.latestUpdateTime);
            localHashMap.put("count", ReportPendingFragment.this.count);
            this.rows.add(localHashMap);
            i += 1;
          }
        }
        catch (JSONException localJSONException)
        {
          ReportPendingFragment.this.success = Boolean.valueOf(false);
          Log.e("ReportPendingFragment", this.action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + localJSONException);
        }
        catch (NullPointerException localNullPointerException)
        {
          ReportPendingFragment.this.success = Boolean.valueOf(false);
          Log.e("ReportPendingFragment", "Webservice " + this.action + " returns null. Error: " + localNullPointerException);
        }
      }
      return ReportPendingFragment.this.success;
    }
    
    protected void onPostExecute(Boolean paramBoolean)
    {
      // Clearing reportTask happens even when the isAdded() check below fails.
      ReportPendingFragment.this.reportTask = null;
      // Views are updated only when isAdded() returns true.
      if (ReportPendingFragment.this.isAdded())
      {
        ReportPendingFragment.this.progressDialog.dismiss();
        if (ReportPendingFragment.this.success.booleanValue())
        {
          ReportPendingFragment.this.reportList.clear();
          ReportPendingFragment.this.reportList.addAll(this.rows);
          // 0 is View.VISIBLE and 8 is View.GONE.
          ReportPendingFragment.this.descriptionLayout.setVisibility(View.VISIBLE);
          ReportPendingFragment.this.incidentCountView.setText(ReportPendingFragment.this.getResources().getString(R.string.txt_total_pending_report) + " " + ReportPendingFragment.this.totalCount);
          ReportPendingFragment.this.noReportLayout.setVisibility(View.GONE);
          ReportPendingFragment.this.reportListView.setVisibility(View.VISIBLE);
          try
          {
            // getView is overridden and never calls super, so the layout and the empty from/to
            // arrays given here are not used to build rows.
            ReportPendingFragment.this.reportAdapter = new CustomReportAdapter(ReportPendingFragment.this.getActivity(), ReportPendingFragment.this.reportList, R.layout.list_group_common, new String[0], new int[0]);
            ReportPendingFragment.this.reportListView.setAdapter(ReportPendingFragment.this.reportAdapter);
            ReportPendingFragment.this.reportListView.setTextFilterEnabled(true);
            ReportPendingFragment.this.reportAdapter.notifyDataSetChanged();
            ReportPendingFragment.this.reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
              public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
              {
                CommonUtilities.prepareNavigation(ReportPendingFragment.this.getActivity(), ReportPendingFragment.this.userType);
                HashMap localHashMap = (HashMap)ReportPendingFragment.this.reportAdapter.getItem(paramAnonymousInt);
                String str1 = (String)localHashMap.get("typeId");
                String str2 = (String)localHashMap.get("typeName");
                String str3 = (String)localHashMap.get("typeStatus");
                String str4 = (String)localHashMap.get("latestReportTime");
                String str5 = (String)localHashMap.get("latestUpdateTime");
                String str6 = (String)localHashMap.get("count");
                Bundle localBundle = new Bundle();
                localBundle.putString("typeId", str1);
                localBundle.putString("typeName", str2);
                localBundle.putString("typeStatus", str3);
                localBundle.putString("latestReportTime", str4);
                localBundle.putString("latestUpdateTime", str5);
                localBundle.putString("count", str6);
                localBundle.putString("FRAGMENT_FROM", "ReportPendingFragment");
                // The root origin from this fragment's own arguments is forwarded unchanged.
                localBundle.putString("FRAGMENT_FROM_ROOT", ReportPendingFragment.this.fragmentFromRoot);
                // Passes on the same IN_PROGRESS status this list was requested with.
                localBundle.putString("type", "IN_PROGRESS");
                Fragment localFragment = new ReportListingFragment();
                localFragment.setArguments(localBundle);
                FragmentTransaction localFragmentTransaction = ReportPendingFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                localFragmentTransaction.hide(ReportPendingFragment.this);
                localFragmentTransaction.add(R.id.frame_container, localFragment);
                localFragmentTransaction.addToBackStack("ReportPendingFragment");
                localFragmentTransaction.commit();
              }
            });
          }
          catch (Exception localException)
          {
            Log.e("ReportPendingFragment", "Error :" + localException.getMessage());
          }
        }
        else
        {
          ReportPendingFragment.this.descriptionLayout.setVisibility(View.GONE);
          ReportPendingFragment.this.reportListView.setVisibility(View.GONE);
          ReportPendingFragment.this.noReportLayout.setVisibility(View.VISIBLE);
          ReportPendingFragment.this.noReportView.setText(ReportPendingFragment.this.getResources().getString(R.string.txt_no_incident_report));
        }
      }
    }
    
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Not cancelable, so the user cannot dismiss it while the request runs. onPostExecute
      // dismisses it.
      ReportPendingFragment.this.progressDialog.setCancelable(false);
      // Color 0 is fully transparent, leaving only the custom loading view visible.
      ReportPendingFragment.this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      ReportPendingFragment.this.progressDialog.show();
      // The custom layout is set after show(). ProgressDialog builds its own content on first show
      // and would replace anything set earlier.
      ReportPendingFragment.this.progressDialog.setContentView(R.layout.loading_indicator_view);
    }
  }
}
