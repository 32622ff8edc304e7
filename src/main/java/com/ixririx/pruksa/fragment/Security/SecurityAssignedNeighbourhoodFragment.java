/*
 * Lists the neighbourhoods assigned to the logged-in security user's company and lets the user
 * pick one to work in. onCreate copies the stored session into fields and reads the required
 * "caller" argument. When the network and host are reachable, it starts GetAssignedNeighbour,
 * which fetches the list, downloads each logo and fills a grid. Picking a row saves the session
 * again as a security admin bound to that neighbourhood and puts SecurityHomeBottomMenuFragment in
 * the container. An empty list instead shows a dialog whose OK saves the session again, finishes
 * the activity and opens the visitor home. While this screen is shown, the action bar is hidden
 * and the drawer is locked closed.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomAssignedNeighbourhoodAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAssignedNeighbourhoodFragment extends Fragment {

    /**
     * Holds the fragment last placed in frame_container by the back button or a grid tap.
     */
    Fragment currentFragment = null;
    ProgressDialog progressDialog;

    /**
     * The parsed "data" array, kept so onPostExecute can test its length.
     */
    JSONArray companies;
    HashMap<String, Object> response;
    RequestParams requestParams = new RequestParams();
    Boolean success;

    /**
     * Grid rows, each holding CompanyId, CompanyName and the downloaded logo Bitmap under Logo;
     * never cleared, and one task runs per onCreate.
     */
    ArrayList<HashMap<String, Object>> companyItems = new ArrayList<HashMap<String, Object>>();

    private ImageButton backButton;
    private GridView gridView;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private CustomAssignedNeighbourhoodAdapter adapter;
    private SessionManager sessionManager;

    String action = "getSecurityAssignedCompanys";

    /**
     * Read from the same "companyid" session key as companyId, so both fields hold one value.
     */
    private String securityCompanyId;
    private String companyName;
    private String companyId;
    private String cloudCompanyId;
    private String companyType;
    private String companyPropertyType;
    private String condoId;
    private String companyLogo;
    private String username;
    private String userId;
    private String userGender;
    private String userIdLicense;
    private String userType;
    private String userPhoto;
    private String token;
    private String userAccountsInfo = "";
    private String userAccountCount;
    private String unitNo = "";
    private String unitId = "";
    /**
     * Set from the arguments in onCreate and used in onCreateView to decide whether the back
     * button is shown.
     */
    private String caller;
    private String profileId;

    // When pressing back button, pop all fragments in back stack
    private void popToRootFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // With an empty stack the pop is skipped; otherwise popping inclusively to entry 0's id
        // clears every entry at once, say all three of three.
        if(fm.getBackStackEntryCount()>0){
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_security_assigned_neighbourhood, container, false);

        // Keeps the soft keyboard hidden and hides the action bar; this fragment never restores
        // either.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        ((TextView) rootView.findViewById(R.id.tv_name)).setText(getResources().getString(R.string.txt_select_neighbourhood));

        backButton = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        String callerId = caller;
        // caller must be non-null here, because switching on a null String throws
        // NullPointerException. Only "SecurityAdminHomeFragment" shows the back button;
        // "SecurityAdminHomeActivity" and any other value hide it.
        switch(callerId){
            case "SecurityAdminHomeActivity":
            default:
                backButton.setVisibility(View.GONE);
                break;

            case "SecurityAdminHomeFragment":
                backButton.setVisibility(View.VISIBLE);
                break;
        }

        // Back clears the whole back stack, puts SecurityHomeBottomMenuFragment in frame_container
        // and unlocks the drawer that onCreateView locked.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popToRootFragment();
                currentFragment = new SecurityHomeBottomMenuFragment();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, currentFragment);
                fragmentTransaction.commit();

                DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        gridView = (GridView) rootView.findViewById(R.id.common_gridview);

        // Locked closed so the drawer cannot be opened while a neighbourhood is being chosen.
        DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // This field's session manager uses the application context; the dialog and grid handlers
        // create their own from the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // Every session value is copied into fields now, because the dialog and grid handlers
        // clear the session before saving it again from these fields.
        HashMap<String, String> user = sessionManager.getUserDetails();

        username = user.get("username");
        token = user.get("token");
        securityCompanyId = user.get("companyid");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        condoId = user.get("condoid");
        userId = user.get("userid");
        companyId = user.get("companyid");
        cloudCompanyId = user.get("cloudcompanyid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        userIdLicense = user.get("userIdLicense");
        userAccountsInfo = user.get("useraccountsinfo");
        userAccountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        // getArguments() is used without a null check, so the fragment must be created with a
        // bundle holding "caller".
        caller = getArguments().getString("caller");

        // The request starts here in onCreate, before the view exists. On either failed check only
        // a message dialog is shown, and the grid stays empty.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                // The stored session's company id is sent as iSecurityCompanyId.
                new GetAssignedNeighbour(action, token, securityCompanyId).execute();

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

    /**
     * Fetches the assigned neighbourhoods: it shows the progress dialog, then on a worker thread
     * sends the request, parses the JSON and downloads the logos, then shows the grid or the
     * empty-list dialog on the UI thread.
     */
    private class GetAssignedNeighbour extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, securityCompanyId;

        GetAssignedNeighbour(String action, String token, String securityCompanyId){
            this.action = action;
            this.token = token;
            this.securityCompanyId = securityCompanyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These go into the fragment's shared requestParams field.
            requestParams.put("sAction", action);
            requestParams.put("sToken",token);
            requestParams.put("iSecurityCompanyId",securityCompanyId);

            response = webService.sendRequest(requestParams);
            // parseBoolean is true only for "true", ignoring case, so a reply of "1" counts as
            // failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success){
                try{
                    companies = new JSONArray(response.get("data").toString());

                    for(int i=0; i<companies.length(); i++){
                        JSONObject structure = companies.getJSONObject(i);

                        String companyId = structure.getString("CompanyId");
                        String companyName = structure.getString("CompanyName");
                        String logoUrl = structure.getString("Logo");
                        // loadImageSync blocks until the logo is fetched and decoded, which is why
                        // it runs on the worker thread; logos load one after another, so ten
                        // entries mean ten sequential downloads.
                        Bitmap bitmap = imageLoader.loadImageSync(logoUrl);

                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("CompanyId", companyId);
                        map.put("CompanyName", companyName);
                        map.put("Logo", bitmap);

                        companyItems.add(map);
                    }
                }catch (JSONException e){
                    // Rows added before the failing entry stay in companyItems, and success keeps
                    // the value the server sent.
                    e.printStackTrace();
                    Log.d("SecurityAssignedNeighbourhood", "Fail to catch json data. ");
                }
            }else{
                Log.e("SecurityAssignedNeighbourhood", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When success is false, nothing more happens here than dismissing the progress
            // dialog.
            CommonUtilities.dismissProgressDialog();

            if(success){
                // An array of length 0 takes the visitor path; one or more entries fill the grid.
                if(companies.length()<=0){

                    /**
                     * if user does not have any security assigned neighbourhood then alert dialog will pop up and
                     * navigate user to the visitor home page once confirmed
                     * */
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // setCancelable(false) leaves OK as the only way out of the dialog.
                    builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_login_as_visitor))
                            .setCancelable(false)
                            .setPositiveButton((getResources().getString(R.string.txt_action_ok)),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Ends the current activity, then clears the session
                                            // and saves it again with the values read in onCreate,
                                            // userType unchanged, before starting the visitor home
                                            // activity.
                                            getActivity().finish();
                                            SessionManager sessionManager;
                                            sessionManager = new SessionManager(getActivity());
                                            sessionManager.clearSession();

                                            sessionManager.saveFullLoginSession(token, userId, companyId,
                                                    cloudCompanyId, companyType, companyPropertyType,
                                                    userType, username, userGender, userIdLicense,
                                                    companyName, condoId, companyLogo, userPhoto,
                                                    userAccountsInfo, userAccountCount, unitNo, unitId, profileId);

                                            Intent it = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                            startActivity(it);
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    // With empty from and to arrays, all row binding is left to
                    // CustomAssignedNeighbourhoodAdapter itself.
                    adapter = new CustomAssignedNeighbourhoodAdapter(getActivity(),
                            companyItems, R.layout.grid_item_neighbourhood,
                            new String[] {}, new int[] {});
                    adapter.notifyDataSetChanged();
                    gridView.setAdapter(adapter);
                    gridView.setTextFilterEnabled(true);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // The tapped row's map supplies the chosen neighbourhood's CompanyId.
                            final HashMap<String, Object> itemsMap = (HashMap<String, Object>) adapter.getItem(position);

                            String neighbourhoodId = (String)itemsMap.get("CompanyId");
                            String neighbourhoodName = (String)itemsMap.get("CompanyName");

                            /**
                             * logout and re-login the session
                             * */
                            SessionManager sessionManager;
                            sessionManager = new SessionManager(getActivity());
                            sessionManager.clearSession();

                            // Saved again with userType fixed to "SECADMIN" and the chosen
                            // CompanyId in the slot that held condoId; every other value is the
                            // one read in onCreate.
                            sessionManager.saveFullLoginSession(token, userId, securityCompanyId,
                                    cloudCompanyId, companyType, companyPropertyType,
                                    "SECADMIN", username, userGender, userIdLicense,
                                    companyName, neighbourhoodId, companyLogo, userPhoto,
                                    userAccountsInfo, userAccountCount, unitNo, unitId, profileId);
                            /**
                             * bring user to "SecurityHomeBottomMenuFragment"
                             * */
                            currentFragment = new SecurityHomeBottomMenuFragment();
                            // replace swaps this fragment out of frame_container without adding a
                            // back-stack entry.
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container, currentFragment);
                            fragmentTransaction.commit();
                        }
                    });
                }
            }
        }
    }
}
