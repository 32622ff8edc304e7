/*
 * Shows a paged list of community forms that can be refreshed by pulling down, loaded from the web
 * service. Admins can swipe a row to delete its form, and tapping a row opens the form in a
 * view/edit fragment. onCreate reads the session and permissions, and onCreateView resolves the
 * role, binds views and listeners, then calls loadForms. loadForms runs GetCommunityFormsTask,
 * whose onPostExecute appends rows to the shared forms list that the adapter displays. Scrolling
 * to the bottom requests the next page by advancing lastId by pageSize. A pull-to-refresh or a
 * successful DeleteCommunityFormTask resets lastId, loadedCount and isLoadingMore, clears forms
 * and loads from the start.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.CommunityForms.CommunityForm;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFormsListingFragment extends Fragment
{
    private final String TAG = "CommunityFormsListingFragment";
    //request parameters
    private String getFormsAction = "getCommunityForms";
    /**
     * These values are sent as sAction, so the server can tell a list request from a delete
     * request.
     */
    private String deleteFormAction = "deleteCommunityForm";

    /**
     * This is the single list of rows on screen, and the adapter holds this same ArrayList.
     * Appending here and calling notifyDataSetChanged is enough to show a new page, and clearing
     * it empties the list.
     */
    private ArrayList<CommunityForm> forms = new ArrayList<>();
    private CustomFormAdapter formAdapter;

    //sections
    private ListView listView;
    private TextView toolbarTitle,noFormsText;
    private ImageView toolbarIcon ;
    private ImageButton toolbarBackButton ;
    private LinearLayout formsLayout,noFormsLayout;
    ProgressDialog progressDialog;
    private AVLoadingIndicatorView loadingIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AlertDialog alertDialog;

    //request util
    private SessionManager sessionManager;
    /**
     * Both tasks share these fields: each writes response and success in doInBackground and reads
     * success again in its onPostExecute.
     */
    private HashMap<String, Object> response ;
    private Boolean success,loggedIn = false;
    private JSONArray formsArray = null ;
    private RequestParams requestParams;

    //from other fragment
    private String fragmentFrom = "";
    //session info
    private String companyId = "",userId = "",token = "", userType = "";

    //pagination
    private final int pageSize = 20 ;
    /**
     * lastId is the offset sent as iLastId. It is 0 for the first page and grows by pageSize for
     * each scroll page, so the third page is requested with 40. loadedCount is the sum of rows
     * received since the last reset. onScroll compares it with the list size, and the failure path
     * reads 0 as no forms at all.
     */
    private int lastId = 0,loadedCount = 0;
    private Boolean isLoadingMore = false;

    //user role access
    private boolean isAdmin = false, isResident = false, isGuard = false;
    /**
     * getView lets a row swipe only when both this flag and isAdmin are true. onCreate can turn it
     * off from the module permissions.
     */
    private boolean swipeEnabled = true;

    /**
     * A list request starts only when the network is available and the host is reachable.
     * Otherwise any progress dialog is dismissed and a message says which check failed, and forms
     * stays unchanged. loadMode is passed through to the task to pick its loading UI.
     */
    private void loadForms(int lastId, int limit, String loadMode)
    {
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isHostReachable())
            {
                new GetCommunityFormsTask(getFormsAction, token, userType, lastId, limit, loadMode).execute();
                CommonUtilities.hostChecked = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
        }
    }

    /**
     * Binds CommunityForm rows to list_single_community_form views. The constructor keeps a
     * reference to the list it is given, which is the fragment's forms object, and casts it, so
     * the caller must pass an ArrayList.
     */
    public class CustomFormAdapter extends BaseAdapter
    {
        private ArrayList<CommunityForm> forms ;
        public LayoutInflater inflater = null;
        private Context context;

        private class ViewHolder {
            SwipeLayout swipeLayout;
            TextView titleText, dateText;
            LinearLayout contentLayout;
            ImageView trashIcon;
        }

        public CustomFormAdapter(Context c, List<CommunityForm> forms) {
            context = c;
            this.forms = (ArrayList<CommunityForm>) forms;
            // The inflater is obtained only when a context is given; onPostExecute builds the
            // adapter only when getActivity is non-null.
            if(context != null){
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        public int getCount() {
            return forms.size();
        }

        /**
         * A position past the end returns null instead of throwing; for example, position 5 in a
         * four-row list.
         */
        public Object getItem(int position) {
            if (forms.size() > position) {
                return forms.get(position);
            } else {
                return null;
            }
        }

        /**
         * Rows have no stable ids: the id is the position, and onItemClick also looks the form up
         * by position.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern. A new row is inflated and gets its child views and swipe
         * setup once, and a recycled row takes its holder back from the tag. Each bind rewrites
         * the text, the swipe state and the trash listener, because a recycled view may still hold
         * another row's values. Any exception is logged and the current convertView is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_community_form, null);

                    holder = new ViewHolder();

                    //sections
                    holder.titleText = (TextView) convertView.findViewById(R.id.tv_form_title);
                    holder.dateText = (TextView) convertView.findViewById(R.id.tv_last_updated);
                    holder.trashIcon = (ImageView) convertView.findViewById(R.id.ivTrash);
                    holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_form);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);



                // The swipe mode and the right-edge drag target bottom_wrapper belong to the row
                // view, so they are set only when it is first inflated; the listener below only
                // logs swipe events.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d(TAG, "onStartOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d(TAG, "onClose");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d(TAG, "onOpen");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d(TAG, "onStartClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int i, int i2) {
                        Log.d(TAG, "onUpdate");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d(TAG, "onHandRelease");
                    }
                });
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                //get data for certain ID
                CommunityForm singleForm = forms.get(position);
                // These are final so the trash listener created below can capture this row's id
                // and name.
                final String formId = singleForm.getFormId();
                final String formName = singleForm.getFormName();
                String lastUpdatedBy = singleForm.getCreatorName();
                String lastUpdated = singleForm.getLastUpdated();

                holder.titleText.setText(formName);
                // The label is followed by the creator name and the last-updated value, joined as
                // "label: name, value".
                String updatedByString = getResources().getString(R.string.txt_last_update) + ": " + lastUpdatedBy + ", " + lastUpdated;
                holder.dateText.setText(updatedByString);

                //for admin swipe left to delete the forms
                if(isAdmin)
                {
                    // Swipe to delete is enabled only for admins whose permissions allow editing.
                    // Every other case disables it explicitly, so a recycled row never keeps an
                    // earlier row's state.
                    if(swipeEnabled)
                    {
                        holder.swipeLayout.setSwipeEnabled(true);
                    }
                    else
                    {
                        holder.swipeLayout.setSwipeEnabled(false);
                    }
                }
                else
                {
                    holder.swipeLayout.setSwipeEnabled(false);
                }

                // The listener is set again on each bind, so a tap deletes the form shown in this
                // row now, not the one the view was first created for.
                holder.trashIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showDeleteConfirm(formId, formName);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error :" + e.getMessage());
            }
            return convertView;
        }
    }

    /**
     * This fetches one page of forms in the background. On success it appends it to forms and
     * shows the list; on failure it shows the empty state or an end-of-list toast.
     */
    private class GetCommunityFormsTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        /**
         * These final fields share names with the fragment's token, userType and lastId. Inside
         * the task those names refer to this request's values, not the fragment's current ones.
         */
        private final String action, token, userType;
        private final String loadMode;
        private final int lastId;
        private final int limit;
        /**
         * Rows parsed on the worker thread collect here. They reach forms only in onPostExecute on
         * the main thread, so the adapter's list is only changed on the main thread.
         */
        private final ArrayList<CommunityForm> loaded = new ArrayList<>();

        GetCommunityFormsTask(String action, String token, String userType, int lastId, int limit, String loadMode)
        {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.lastId = lastId;
            this.limit = limit;
            this.loadMode = loadMode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only the first load shows the inline indicator; refresh and scroll loads show the
            // modal progress dialog.
            if(loadMode.equalsIgnoreCase("first"))
            {
                CommonUtilities.showLoader(loadingIndicator);
            }
            else
            {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // The request is built on the worker thread in the shared requestParams field. iLastId
            // and iLimit carry the offset and page size, for example 20 and 20 for the second
            // page.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sUserType", this.userType);
            requestParams.put("iLastId", this.lastId);
            requestParams.put("iLimit", this.limit);

            response = webService.sendRequest(requestParams);
            // This flag decides whether data is parsed here and which branch onPostExecute takes.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success)
            {
                try
                {
                    // loadForms always passes the getFormsAction field itself, so this reference
                    // comparison holds for every request this task sends.
                    if(action == getFormsAction)
                    {
                        formsArray = new JSONArray(response.get("data").toString());

                        //increase loaded count
                        loadedCount = loadedCount + formsArray.length();

                        for (int i = 0; i < formsArray.length(); i++)
                        {
                            JSONObject formObj = formsArray.getJSONObject(i);
                            CommunityForm form = new CommunityForm(formObj);
                            loaded.add(form);
                        }
                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Whichever loading UI onPreExecute showed is hidden before the isAdded check, so it
            // is cleared even if the fragment has been removed.
            if(loadMode.equalsIgnoreCase("first"))
            {
                CommonUtilities.hideLoader(loadingIndicator);
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
            }

            // Views and forms are touched only while the fragment is attached; a result that
            // arrives after removal is dropped.
            if (isAdded())
            {
                if (success)
                {
                    forms.addAll(loaded);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noFormsLayout.setVisibility(View.GONE);

                    //if loading more, no need to re-init adapter
                    if(lastId==0)
                    {
                        // lastId here is the task's own value. Only a first-page request (initial
                        // load, refresh or reload after delete) builds a new adapter and item
                        // click listener; later pages just notify the existing adapter.
                        try {
                            if (getActivity() != null)
                            {
                                formAdapter = new CustomFormAdapter(getActivity(), forms);
                                listView.setAdapter(formAdapter);
                                listView.setTextFilterEnabled(true);
                                formAdapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try
                                        {
                                            // The view/edit fragment gets the tapped form as a
                                            // Serializable, formMode 1, and this fragment's name
                                            // as fragmentFrom.
                                            Bundle extras = new Bundle();
                                            extras.putString("fragmentFrom", "CommunityFormsListingFragment");
                                            extras.putInt("formMode", 1);
                                            extras.putSerializable("communityFormObj", (Serializable) forms.get(position));

                                            Fragment fragment = new CommunityFormsViewEditFragment();
                                            fragment.setArguments(extras);

                                            //start frame layout for the content to be viewed
                                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            // Hiding rather than replacing keeps this fragment and
                                            // its loaded list alive. Because of the back stack
                                            // entry, going back pops the view/edit fragment and
                                            // shows the list again.
                                            fragmentTransaction.hide(CommunityFormsListingFragment.this);
                                            fragmentTransaction.add(R.id.frame_container, fragment);
                                            fragmentTransaction.addToBackStack("CommunityFormsListingFragment");
                                            fragmentTransaction.commit();
                                        }
                                        catch (IndexOutOfBoundsException e) {
                                            // A position outside forms, for example after the list
                                            // was cleared, is logged instead of ending the app.
                                            Log.e(TAG, "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error :" + e.getMessage());
                        }
                    }
                    else
                    {
                        formAdapter.notifyDataSetChanged();
                    }

                    //not loading more anymore
                    isLoadingMore = false;
                }
                else//community form error
                {
                    //if have no forms loaded,means no forms available at all
                    if(loadedCount == 0)
                    {
                        // loadedCount is 0 only when no page since the last reset returned rows,
                        // so the list is replaced by the empty layout and a role-specific message.
                        swipeRefreshLayout.setVisibility(View.GONE);
                        noFormsLayout.setVisibility(View.VISIBLE);
                        toolbarIcon.setVisibility(View.GONE);

                        // resolveUserRole sets one flag for the fragment's userType, so the
                        // concatenation below yields that role's message.
                        String adminMessage = "";
                        String residentMessage = "";
                        String guardMessage = "";

                        if(isAdmin)
                        {
                            adminMessage = getResources().getString(R.string.txt_admin_no_community_forms_msg);
                        }
                        if(isResident)
                        {
                            residentMessage = getResources().getString(R.string.txt_resident_no_community_forms_msg);
                        }
                        if(isGuard)
                        {
                            guardMessage = getResources().getString(R.string.txt_guard_no_community_forms_msg);
                        }

                        String displayMessage = adminMessage+residentMessage+guardMessage;
                        noFormsText.setText(displayMessage);
                    }
                    else if(limit!=1)
                    {
                        // When rows are already shown, a failed later page is reported as the end
                        // of the list; a request with a limit of 1 gets no toast.
                        Toast.makeText(getActivity(), "No more E-Forms", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Deletes one form by id in the background. When the server reports success it reloads the
     * list from its first page; on failure it only closes the progress dialog and logs.
     */
    private class DeleteCommunityFormTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action, token;
        private final String formId;

        DeleteCommunityFormTask(String action, String token, String formId)
        {
            this.action = action;
            this.token = token;
            this.formId = formId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFormId", this.formId);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success)
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded())
            {
                if (success)
                {
                    //reload the list from the start
                    lastId = 0; loadedCount = 0;
                    isLoadingMore = false;
                    forms.clear();
                    if (formAdapter != null) formAdapter.notifyDataSetChanged();
                    // Mode "first" shows the inline loader. Because the task's lastId is 0,
                    // onPostExecute builds a fresh adapter over the cleared forms list.
                    loadForms(lastId,pageSize,"first");
                }
            }
        }
    }

    /**
     * Shows a two-button dialog that cannot be cancelled and names the form. The btn_positive
     * button, held in btnCancel and labelled OK, dismisses the dialog and calls deleteForm.
     * btn_negative, labelled Cancel, only dismisses it. The dialog is stored in alertDialog so the
     * listeners can close it.
     */
    private void showDeleteConfirm(final String formId, final String formName)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setView(view);
        alertbox.setCancelable(false);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView logo = (ImageView) view.findViewById(R.id.img_icon);
        Button btnSure = (Button) view.findViewById(R.id.btn_negative);
        Button btnCancel = (Button) view.findViewById(R.id.btn_positive);
        TextView alertMessage = (TextView) view.findViewById(R.id.tv_msg);

        // The dialog and button background drawables are applied only on API level 21 and above;
        // older devices keep the layout defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnSure.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            logo.setImageResource(R.drawable.icon_alert);
            btnCancel.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            btnSure.setText(getResources().getString(R.string.txt_action_cancel));
            // The [community_form_name] placeholder in the string is replaced with the form name.
            // A failure while setting texts is only logged, and the dialog still opens.
            String formatMessage = getResources().getString(R.string.txt_delete_community_form_msg)
                    .replace("[community_form_name]", formName);
            alertMessage.setText(formatMessage);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = alertbox.create();

        //override the dialog style
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                deleteForm(formId);
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Uses the same network and host checks as loadForms. The delete task starts only when both
     * pass; otherwise a message dialog names the failed check and nothing is deleted.
     */
    private void deleteForm(String formId)
    {
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isHostReachable())
            {
                new DeleteCommunityFormTask(deleteFormAction, token, formId).execute();
                CommonUtilities.hostChecked = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
        }
    }

    /**
     * Matching is case-insensitive, and the branches are exclusive, so one call sets exactly one
     * of the three flags.
     */
    private void resolveUserRole()
    {
        //OWNER or STAFF is admin, RESIDENTOWNER or RESIDENT is resident, any other type is guard

        if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF"))
        {
            isAdmin = true;
        }
        else if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT"))
        {
            isResident = true;
        }
        else
        {
            isGuard = true;
        }
    }

    /**
     * The call order matters. The role flags must exist before rows are bound or the empty-state
     * message is built. Views must be found before listeners attach to them. loadForms runs last
     * because the first-load task shows loadingIndicator from initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_community_forms_listing, container, false);

        //hide default header
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        resolveUserRole();
        initViews(view);
        setListeners();

        loadForms(lastId,pageSize,"first");

        return view;
    }

    /**
     * Must run before setListeners and loadForms, which use the views found here. It also keeps
     * the soft keyboard hidden and shows the back button while hiding the toolbar icon.
     */
    public void initViews(View view)
    {
        //init views
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        listView = (ListView) view.findViewById(R.id.lv_forms);
        formsLayout = (LinearLayout) view.findViewById(R.id.ll_forms);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        noFormsLayout = (LinearLayout) view.findViewById(R.id.ll_no_forms);
        noFormsText = (TextView) view.findViewById(R.id.tv_no_forms);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        toolbarTitle.setText(getResources().getString(R.string.txt_community_forms));
        toolbarIcon.setVisibility(View.GONE);
        toolbarBackButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs before onCreateView, so token, userType and swipeEnabled are set by the time the role
     * is resolved and the first page is requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        //get sessionManager info
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn())
        {
            loggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        Bundle mArg;
        mArg = getArguments();
        if (mArg != null)
        {
            fragmentFrom = mArg.getString("fragmentFrom");
            Log.d(TAG, "bundle: " + mArg);
        }

        // Swipe delete is turned off only when the NEIGHBOUR_COMMUNITY_FORMS entry exists and
        // cannot edit. An empty map or a missing entry leaves it on.
        if(!CommonUtilities.modulePermissions.isEmpty())
        {
            if(CommonUtilities.modulePermissions.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                if(!CommonUtilities.modulePermissions.get("NEIGHBOUR_COMMUNITY_FORMS").canEdit())
                    swipeEnabled = false;
            }
        }
    }

    /**
     * Wires the back button, pull-to-refresh and scroll paging, all on views that initViews must
     * have found first.
     */
    public void setListeners()
    {
        toolbarBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Popping the back stack returns to the previous fragment, and the action bar is
                // hidden again afterwards.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        //for refresh page
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if(CommonUtilities.isNetworkAvailable(getActivity()))
                {
                    if(CommonUtilities.isHostReachable())
                    {
                        // A refresh starts over. forms is emptied and the adapter notified first
                        // so no stale rows stay on screen, then the paging state is reset and page
                        // one is requested in refresh mode. The pull spinner is switched off at
                        // the end of this method, right after the task is queued, so the task's
                        // progress dialog shows the load.
                        swipeRefreshLayout.setRefreshing(true);

                        forms.clear();
                        if (formAdapter != null) formAdapter.notifyDataSetChanged();
                        lastId = 0;
                        loadedCount = 0;
                        isLoadingMore = false;
                        loadForms(lastId,pageSize,"refresh");

                        CommonUtilities.hostChecked = false;
                    }
                    else
                    {
                        CommonUtilities.dismissProgressDialog();
                        String lostConnectionToHost = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), lostConnectionToHost, false);
                    }
                }
                else
                {
                    CommonUtilities.dismissProgressDialog();
                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
                }

                //stop the refresh indicator
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        //for list view pagination
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // loadedCount >= totalItemCount holds off paging while rows are still missing, and
                // totalItemCount > visibleItemCount requires a list taller than the screen. For
                // example, with 20 rows loaded and items 12 to 19 visible, 12 + 8 equals 20 and 20
                // % 20 is 0, so the next page is requested. A short page of 7 makes the total 27
                // and stops further requests.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount)
                {
                    // End has been reached
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0 && totalItemCount % 20 == 0)
                    {
                        // This flag stops repeated onScroll calls at the bottom from queueing the
                        // same page twice. It is cleared after a successful response, and by a
                        // refresh or a delete.
                        if (!isLoadingMore)
                        {
                            isLoadingMore = true;
                            // lastId grows by pageSize, the same 20 that the modulo check uses, so
                            // it equals the number of rows requested before this page.
                            lastId = lastId + pageSize;
                            loadForms(lastId, pageSize, "scroll");
                        }
                    }
                }
            }
        });
    }
}
