/*
 * Shows the resident's menu screen: a card with the latest announcement from the web service, and
 * buttons that open other screens on top of it. onCreate reads the session details and calls
 * loadAnnouncements at once. That method checks connectivity and runs LatestAnnouncementTask in
 * the background. The task stores the parsed announcement in the fragment's fields, and its
 * onPostExecute copies them into the views that onCreateView looked up. Each menu button builds a
 * new fragment with a "caller" argument, hides this one, adds the new one to the activity's frame
 * container and pushes the transaction on the back stack, so pressing back shows this menu again.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.Tab_PageViewer.TabImportantResourceFragment;
import com.ixririx.pruksa.fragment.Admin.SharedPollFragment;
import com.ixririx.pruksa.fragment.FacilitiesFragment;
import com.ixririx.pruksa.merchant.ExploreFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the view references and the request and response state. The response fields are
 * written on the background thread in doInBackground and read on the UI thread in onPostExecute.
 */
public class ResidentMenuFragment extends Fragment {

    /**
     * Created once per fragment and shared by every LatestAnnouncementTask, which writes the same
     * four keys into it on each load.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    /**
     * Boxed flag set from the response's "success" entry and forced to false when the first
     * announcement can't be parsed. onPostExecute uses it to choose which of the two layouts to
     * show.
     */
    Boolean success;
    JSONArray dataArray;

    //Define for toolbar
    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    /**
     * Passed to each opened screen as its "caller" argument and used as the name of every back
     * stack entry this fragment pushes.
     */
    private String fragmentTag = "ResidentMenuFragment";
    /**
     * Reassigned just before each transaction, so it holds only the most recently opened screen.
     */
    Fragment currentFragment = null;

    /**
     * Filled from the session map in onCreate; token is the only one this class sends with a
     * request.
     */
    private String username, companyName, userType, companyLogo, userId, token, companyType, companyPropertyType;

    //get announcement
    private String actionName = "getAnnouncements2";
    /**
     * Sent unchanged as iLastId and iLimit on every load; nothing in this class changes them, and
     * only index 0 of the reply is read.
     */
    private int lastId = 0;
    private int limit = 1;

    /**
     * Written by doInBackground from the first element of the data array. Only title, content,
     * createdTime, gender and userPhoto reach the screen.
     */
    private String announcementId, senderId, senderName, title, content, read, createdTime, modifiedTime, shareManagement, shareResident, shareSecurity;
    private String gender, userPhoto;

    /**
     * Toggled as a pair in onPostExecute: one is visible and the other gone, depending on success.
     */
    private RelativeLayout latestAnnouncementLayout;
    private RelativeLayout noAnnouncementLayout;
    private TextView announcementTitle, announcementContent, announcementDate;
    private ImageView photoView;
    private Button seeAllButton;
    /**
     * Handed to DownloadProfilePhoto together with photoView while the sender's photo loads.
     */
    private ProgressBar progressBar;

    /**
     * Inflates the menu layout, shows the activity's support action bar, sets the activity
     * toolbar's title and hides its icon. These toolbar views belong to the activity, so the
     * change is visible to other screens that share them. It then wires each button to open its
     * screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(com.ixririx.pruksa.R.layout.fragment_resident_menu, container, false);

        // hide the action bar
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // toolbar
        toolbarTitle = (TextView) getActivity().findViewById(com.ixririx.pruksa.R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_menu));
        // The activity's toolbar_icon view is cast to ImageButton, so the activity layout must
        // declare it as one or the cast throws ClassCastException.
        toolbarIcon = (ImageButton) getActivity().findViewById(com.ixririx.pruksa.R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);


        // onPostExecute writes into these fields, so they are assigned here when the view is
        // built.
        latestAnnouncementLayout = (RelativeLayout) rootView.findViewById(com.ixririx.pruksa.R.id.rl_latest_announcement);
        noAnnouncementLayout = (RelativeLayout) rootView.findViewById(com.ixririx.pruksa.R.id.rl_no_announcement);

        announcementTitle = (TextView) rootView.findViewById(com.ixririx.pruksa.R.id.tv_announcement_title);
        announcementContent = (TextView) rootView.findViewById(com.ixririx.pruksa.R.id.tv_announcement_content);
        announcementDate = (TextView) rootView.findViewById(com.ixririx.pruksa.R.id.tv_announcement_date);
        photoView = (ImageView) rootView.findViewById(com.ixririx.pruksa.R.id.img_photo);
        seeAllButton = (Button) rootView.findViewById(com.ixririx.pruksa.R.id.btn_see_all);
        progressBar = (ProgressBar) rootView.findViewById(com.ixririx.pruksa.R.id.pBar);

        // "See all" opens TabImportantResourceFragment with selectedTab 0; the Documents and
        // Contact buttons open the same fragment with 1 and 2.
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new TabImportantResourceFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    bundle.putInt("selectedTab", 0);
                    currentFragment.setArguments(bundle);
                    // Hiding rather than replacing keeps this fragment and its view alive beneath
                    // the new one. Popping the back stack entry undoes both the add and the hide,
                    // so this menu reappears as it was.
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }
            }

        });

        //My Payment
        LinearLayout myPaymentButton = (LinearLayout) rootView.findViewById(com.ixririx.pruksa.R.id.btn_mypayment);
        // Opens MyPaymentFragment with only the caller argument.
        myPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new MyPaymentFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }

            }

        });

        //Facilities
        LinearLayout facilitiesButton = (LinearLayout) rootView.findViewById(com.ixririx.pruksa.R.id.btn_facilities);
        // Opens FacilitiesFragment with only the caller argument, in the same transaction pattern.
        facilitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new FacilitiesFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }

            }

        });

        //Documents
        LinearLayout documentsButton = (LinearLayout) rootView.findViewById(com.ixririx.pruksa.R.id.btn_documents);
        // Same target as "See all", but with selectedTab 1.
        documentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new TabImportantResourceFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    bundle.putInt("selectedTab", 1);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }

            }

        });

        //E-Polling
        LinearLayout ePollingButton = (LinearLayout) rootView.findViewById(com.ixririx.pruksa.R.id.btn_epolling);
        // SharedPollFragment receives the tag twice, under "caller" and under "FRAGMENT_FROM".
        ePollingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new SharedPollFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    bundle.putString("FRAGMENT_FROM", fragmentTag);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }

            }

        });

        //Contact
        LinearLayout contactButton = (LinearLayout) rootView.findViewById(com.ixririx.pruksa.R.id.btn_contact);
        // Same target as "See all", but with selectedTab 2.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new TabImportantResourceFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    bundle.putInt("selectedTab", 2);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }

            }

        });

        //IMerchant
        LinearLayout imerchantButton = (LinearLayout) rootView.findViewById(com.ixririx.pruksa.R.id.btn_imerchant);
        // Opens ExploreFragment with only the caller argument.
        imerchantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new ExploreFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", fragmentTag);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(ResidentMenuFragment.this);
                    fragmentManager.add(com.ixririx.pruksa.R.id.frame_container, currentFragment);
                    fragmentManager.addToBackStack(fragmentTag);
                    fragmentManager.commit();
                }

            }

        });

        return rootView;
    }

    /**
     * onCreate runs before onCreateView, so the request starts before the views exist. The result
     * is shown only later, in onPostExecute on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get user data from session
        HashMap<String, String> user = new SessionManager(getActivity().getApplicationContext()).getUserDetails();


        // HashMap.get returns null for any key the session map lacks. Of these values, only token
        // is passed on in this class.
        username = user.get("username"); // username
        companyName = user.get("companyname"); // company name
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");


        // Each creation of the fragment starts one fetch. Coming back through the back stack only
        // re-shows the hidden fragment, which does not call onCreate again, so no new fetch
        // starts.
        loadAnnouncements();

    }

    /**
     * Checks network availability first, then host reachability. Either failure dismisses the
     * shared progress dialog and shows a message instead of starting the task, so the two layouts
     * keep whatever visibility the XML gives them.
     */
    public void loadAnnouncements() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new LatestAnnouncementTask(actionName, token, lastId, limit).execute();
                // The shared loggedOutFlag is reset only on the path where the request is actually
                // started.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(com.ixririx.pruksa.R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(com.ixririx.pruksa.R.string.no_internet_connection), false);
        }
    }

    /**
     * Copies action, token, lastId and limit at construction, so the request uses the values
     * current when it was started. Results go into the enclosing fragment's fields, because the
     * AsyncTask result type is Void.
     */
    private class LatestAnnouncementTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;

        /**
         * Each task gets its own WebService instance.
         */
        WebService webService = new WebService();

        LatestAnnouncementTask(String action, String token, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The shared requestParams object is changed here on the worker thread.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            // sendRequest is called synchronously on the worker thread, and its map must hold a
            // "success" entry. Boolean.parseBoolean returns true only for "true" in any letter
            // case, so a value such as "1" counts as failure.
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            if (success) {

                try {

                    // == compares references. It holds for tasks created by loadAnnouncements,
                    // which passes the actionName field itself.
                    if (action == actionName) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        int index = 0;
                        // Only the first element is read. If the array is empty, getJSONObject(0)
                        // throws JSONException, success becomes false and the no-announcement
                        // layout is shown. A missing key below takes the same path.
                        JSONObject jsonDetail = dataArray.getJSONObject(index);
                        //get object value
                        announcementId = jsonDetail.getString("id");
                        senderId = jsonDetail.getString("senderid");
                        senderName = jsonDetail.getString("sendername");
                        title = jsonDetail.getString("title");
                        content = jsonDetail.getString("content");
                        read = jsonDetail.getString("read");
                        createdTime = jsonDetail.getString("createdtime");
                        modifiedTime = jsonDetail.getString("modifiedtime");
                        shareManagement = jsonDetail.getString("sharemanagement");
                        shareResident = jsonDetail.getString("shareresident");
                        shareSecurity = jsonDetail.getString("sharesecurity");
                        gender = jsonDetail.getString("gender");
                        userPhoto = jsonDetail.getString("userphoto");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clearing success makes a parse failure look the same to onPostExecute as an
                    // unsuccessful reply.
                    success = false;
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Set back to true on every completion, whatever the outcome and even when the
            // fragment is no longer added.
            CommonUtilities.rowTapAllowed = true;

            // The task can outlive the fragment, so views and resources are touched only while the
            // fragment is still added to its activity.
            if (isAdded()) {
                if (success) {
                    latestAnnouncementLayout.setVisibility(View.VISIBLE);
                    noAnnouncementLayout.setVisibility(View.GONE);
                    // The photo loads in its own task, which receives progressBar and photoView to
                    // update.
                    DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(userPhoto, gender, progressBar, photoView);
                    downloadProfilePhoto.execute();

                    announcementTitle.setText(title);
                    announcementContent.setText(content);
                    // formatRelativeDateTime turns the createdtime string into display text. Every
                    // comma in it is then replaced with three spaces, so "x, y" becomes "x    y".
                    final String dateToShow = CommonUtilities.formatRelativeDateTime(getContext(), createdTime);
                    announcementDate.setText(dateToShow.replace(",", "   "));
                } else {
                    latestAnnouncementLayout.setVisibility(View.GONE);
                    noAnnouncementLayout.setVisibility(View.VISIBLE);
                }

            }
        }
    }


}
