/*
 * Loads the guards of the signed-in resident's condo from the web service and shows them as a list
 * of names with photos. onCreate reads the token and condo id from the session. onCreateView runs
 * a network and host check and, if both pass, starts GetGuardsTask. The task fills the shared
 * guards list on a background thread, then on the UI thread either binds that list to the ListView
 * or shows the empty-state message. Tapping a row opens SecurityUserProfileFragment with that
 * guard's user id and hides the hosting screen behind it.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.SecurityUserProfileFragment;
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
 * Second page of TabResidentSecurityInfoFragment: the guards of the resident's neighbourhood, read
 * only. A row opens the guard's profile over the tab screen.
 */
public class ResidentSecurityGuardInfoFragment extends Fragment {

    /**
     * Used both as the log tag and as the FRAGMENT_FROM value handed to the profile screen, so
     * changing it also changes what that screen receives.
     */
    private String logTag = "ResidentSecurityGuardInfoFragment";
    private String action = "getSecurityGuards";
    private String token = "", condoId = "";

    private ListView listView;
    private LinearLayout messageLayout;
    private TextView messageText;
    private ImageView messageImage;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * These fields are shared between the task's two halves: doInBackground writes response,
     * success and guards, and onPostExecute reads success and guards after the background step has
     * finished.
     */
    RequestParams request = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;
    ArrayList<HashMap<String, String>> guards = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        // The condo id read here is the value later sent to the service as iCompanyId.
        condoId = user.get("condoid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_listview, container, false);

        listView = (ListView) view.findViewById(R.id.common_listview);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        messageImage = (ImageView) view.findViewById(R.id.img_photo);

        // The task starts only when both checks pass. Otherwise a dialog is shown, no loader
        // appears and the list stays empty.
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            new GetGuardsTask(action, token, condoId).execute();
            CommonUtilities.loggedOutFlag = false;
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }

        return view;
    }

    private class GetGuardsTask extends AsyncTask<Void, Void, Void> {
        /**
         * companyId holds the condo id passed in from onCreateView.
         */
        private final String action, token, companyId;
        WebService webService = new WebService();

        GetGuardsTask(String action, String token, String companyId) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoader(loadingIndicator);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fragment-wide request object is reused, so each run sets these same keys again
            // on it.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyId", companyId);
            response = webService.sendRequest(request);
            // The reply must contain a success entry; only text equal to "true", ignoring case,
            // counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    JSONArray guardData = new JSONArray(response.get("data").toString());
                    // The list is cleared only after the data text has parsed as a JSON array. If
                    // a later record lacks a key, the records read before it stay in the list.
                    guards.clear();
                    for (int i = 0; i < guardData.length(); i++) {
                        JSONObject guard = guardData.getJSONObject(i);
                        HashMap<String, String> record = new HashMap<>();
                        record.put("UserId", guard.getString("UserId"));
                        record.put("Name", CommonUtilities.decodeText(guard.getString("Name")));
                        record.put("Photo", guard.getString("Photo"));
                        guards.add(record);
                    }
                } catch (JSONException e) {
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loader is hidden before the isAdded check, so it is cleared even when the
            // fragment has been detached. Past that check, getActivity() and getResources() have
            // an attached activity to work with.
            CommonUtilities.hideLoader(loadingIndicator);
            if (!isAdded())
                return;

            // A failed call and a successful call with no guards end the same way. For example,
            // data "[]" gives zero rows, so the no-guard image and text are shown instead of the
            // list.
            if (success && !guards.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.GONE);

                // Only Name is bound by the adapter's key-to-view mapping; the photo is set in
                // getView so it can be loaded from its URL or replaced by the default picture.
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), guards, R.layout.list_item_security_guard,
                        new String[]{"Name"}, new int[]{R.id.tv_user_name}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        ImageView photo = (ImageView) row.findViewById(R.id.img_photo);
                        String url = guards.get(position).get("Photo");
                        // A missing, empty or literal "null" photo value gets the default guard
                        // picture. Because the image is set on every call, a recycled row never
                        // keeps an earlier guard's photo.
                        if (url != null && !url.equals("") && !url.equalsIgnoreCase("null")) {
                            ImageLoader.getInstance().displayImage(url, photo);
                        } else {
                            photo.setImageResource(R.drawable.default_photo_security_guard);
                        }
                        return row;
                    }
                };
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Fragment profileFragment = new SecurityUserProfileFragment();
                        Bundle bundle = new Bundle();
                        // position indexes guards directly, which matches the adapter rows because
                        // no header views are added to this list.
                        bundle.putString("iUserID", guards.get(position).get("UserId"));
                        bundle.putString("FRAGMENT_FROM", logTag);
                        profileFragment.setArguments(bundle);

                        // This page lives inside the tab screen's pager, so the tab screen itself
                        // is hidden behind the profile.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // When this page is not nested in another fragment, it hides itself
                        // instead.
                        transaction.hide(getParentFragment() != null ? getParentFragment() : ResidentSecurityGuardInfoFragment.this);
                        transaction.add(R.id.frame_container, profileFragment);
                        // The profile is added rather than replacing anything and is put on the
                        // back stack, so back removes it and shows the hidden screen again with
                        // its list as it was.
                        transaction.addToBackStack("SecurityUserProfile");
                        transaction.commit();
                    }
                });
            } else {
                listView.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
                messageImage.setVisibility(View.VISIBLE);
                messageImage.setImageResource(R.drawable.icn_no_security);
                messageText.setText(getResources().getString(R.string.txt_no_security_guard));
            }
        }
    }
}
