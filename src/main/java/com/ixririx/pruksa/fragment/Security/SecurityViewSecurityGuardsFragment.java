/*
 * Shows the security guards for the signed-in user's condo as a tappable list and opens a guard's
 * profile when a row is tapped. onCreate reads the session credentials. onCreateView then binds
 * the toolbar and list views and calls loadGuards, which starts GetSecurityCompanyGuards when the
 * network and host are reachable. That task fills the shared request, response, success and guards
 * fields on a background thread. Back on the UI thread, it either attaches a
 * SecurityGuardAdapterNew over guards or shows the empty-state message. The adapter and the item
 * click handler read the same guards list, so a row position maps straight to a guard record.
 */
package com.ixririx.pruksa.fragment.Security;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageButton;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityViewSecurityGuardsFragment extends Fragment {
    //-----------------------------------------------Global variables-----------------------------------------------------------

    //Ui
    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private ListView listView;
    private LinearLayout messageLayout;
    private TextView messageText;
    private ImageView messageImage;
    /**
     * Rebuilt on every successful load; it holds the guards list object itself.
     */
    SecurityGuardAdapterNew adapter;
    private AVLoadingIndicatorView loadingIndicator;

    //Passing Values
    private String action = "getSecurityGuards";
    /**
     * Filled from the session in onCreate, which runs before onCreateView, so they are set by the
     * time loadGuards runs.
     */
    private String token = "", userId = "", companyId = "", userType = "", companyCondoId;

    //Others
    private SessionManager sessionManager;
    /**
     * Shared by every task run; each run puts the same three keys before sending.
     */
    RequestParams request = new RequestParams();
    HashMap<String, Object> response;
    JSONArray guardData;
    /**
     * Written in doInBackground and read in onPostExecute, where it decides between showing the
     * list and showing the empty message.
     */
    Boolean success;

    /**
     * Cleared and refilled by each successful load; the adapter and the item click handler both
     * index into it.
     */
    ArrayList<HashMap<String, String>> guards = new ArrayList<HashMap<String, String>>();
    ImageLoader imageLoader = ImageLoader.getInstance();

    //-----------------------------------------------Functional based methods---------------------------------------------------

    //View Initialization
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_listview, container, false);

        //Toolbar Controlling
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_security_guards));
        // The toolbar views belong to the activity, not this layout, so they are looked up through
        // getActivity().
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        //Set back button action
        ImageButton back = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous fragment and hides the toolbar this screen had shown.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        //Get xml view
        listView = (ListView) view.findViewById(R.id.common_listview);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        messageImage = (ImageView) view.findViewById(R.id.img_photo);

        //Call Async Task to get all the guard list to populate
        loadGuards("first");

        return view;
    }

    //To get basic data
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //To get user credential data
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Checked before the stored user details are read.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        companyCondoId = user.get("condoid");
        userType = user.get("usertype");
    }


    //-----------------------------------------------Interface based methods--------------------------------------------------------

    /**
     * Async Task to send information to get guard list
     **/
    private class GetSecurityCompanyGuards extends AsyncTask<Void, Void, Void> {
        /**
         * Copied from loadGuards at construction; loadType only chooses which loading UI appears.
         */
        private final String action, token, companyId, loadType;
        WebService webService = new WebService();

        GetSecurityCompanyGuards(String action, String token, String companyId, String loadType) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.loadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //start loading
            if (loadType.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Sending Data to web and getting res from web
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iCompanyId", companyId);
            // A blocking network call, which is allowed here because doInBackground runs off the
            // UI thread.
            response = webService.sendRequest(request);
            //Read the success flag
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            //if it is true, it will keep the data to display on the feed
            if (success) {
                try {
                    // data must hold a JSON array of guard objects, each with UserId, Name and
                    // Photo strings.
                    guardData = new JSONArray(response.get("data").toString());
                    // Cleared only after the array parses, so a malformed data field leaves the
                    // previous list in place.
                    guards.clear();

                    // Worked example: if the third object lacks Photo, getString throws and the
                    // loop stops with two records in guards. Because success stays true, the list
                    // then shows those two.
                    for (int i = 0; i < guardData.length(); i++) {
                        JSONObject c = guardData.getJSONObject(i);

                        String uID = c.getString("UserId");
                        String name = c.getString("Name");
                        String photo = c.getString("Photo");

                        //Apply in array list
                        HashMap<String, String> record = new HashMap<>();
                        record.put("UserId", uID);
                        record.put("Name", name);
                        record.put("Photo", photo);

                        //Add to list
                        guards.add(record);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(SecurityViewSecurityGuardsFragment.class.getSimpleName(), "Fail to catch json data. ");
                }
            } else {
                Log.e(SecurityViewSecurityGuardsFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Stop loading
            if (loadType.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoader(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            //Check the fragment state before touching the views
            if (isAdded()) {
                //To set adapter
                if (success) {
                    // Reached only while the fragment is still attached and the load succeeded,
                    // since the task may finish after the user has left; the list replaces any
                    // earlier empty message.
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);
                    messageImage.setVisibility(View.GONE);

                    // The empty from and to arrays leave SimpleAdapter's own binding unused;
                    // getView in SecurityGuardAdapterNew binds every row from guards.
                    adapter = new SecurityGuardAdapterNew(getActivity(), guards, R.layout.list_item_security_guard, new String[]{}, new int[]{});
                    adapter.notifyDataSetChanged();

                    listView.setAdapter(adapter);
                    // Turns on type-to-filter, which works through SimpleAdapter's built-in
                    // Filterable support.
                    listView.setTextFilterEnabled(true);
                    adapter.notifyDataSetChanged();

                    //Click on each listview item and go to security user profile pages
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A shared flag blocks repeat taps. It is cleared here, so further
                            // taps do nothing until something sets it back to true, and two
                            // profile screens cannot stack.
                            if (CommonUtilities.rowTapAllowed) {
                                CommonUtilities.rowTapAllowed = false;

                                //Send data to next fragment
                                Fragment newFragment = new SecurityUserProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                // position indexes guards, the same list the adapter was built on.
                                String guardsId = guards.get(position).get("UserId");

                                Bundle bundle = new Bundle();
                                bundle.putString("iUserID", guardsId);
                                bundle.putString("FRAGMENT_FROM", "SecurityViewSecurityGuardsFragment");
                                newFragment.setArguments(bundle);

                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // Hiding instead of replacing keeps this fragment's view and
                                // loaded list, so popping the SecurityUserProfile entry shows it
                                // again without reloading.
                                fragmentTransaction.hide(SecurityViewSecurityGuardsFragment.this);
                                fragmentTransaction.add(R.id.frame_container, newFragment);
                                fragmentTransaction.addToBackStack("SecurityUserProfile");
                                fragmentTransaction.commit();
                            }
                        }
                    });
                } else {
                    // On a failed load the list is hidden and the no-guard icon and text are shown
                    // in its place.
                    listView.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.VISIBLE);
                    messageImage.setVisibility(View.VISIBLE);
                    messageImage.setImageResource(R.drawable.icn_no_security);
                    messageText.setText(getResources().getString(R.string.txt_no_security_guard));
                }
            }
        }
    }

    //Load the guard list
    private void loadGuards(String loadType) {
        //Check if the internet is connected/can connect to server
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            // companyCondoId is passed as the task's companyId, so the condo id is what goes out
            // as iCompanyId. A new task is built on each call because an AsyncTask instance can
            // execute only once.
            GetSecurityCompanyGuards getSecurityCompanyGuards = new GetSecurityCompanyGuards(action, token, companyCondoId, loadType);
            getSecurityCompanyGuards.execute();
            // Reset whenever a load is started.
            CommonUtilities.loggedOutFlag = false;
        } else {
            //Hide any progress dialog
            CommonUtilities.dismissProgressDialog();

            //Show error msg if no internet connection
            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternet, false);
        }
    }

    //-----------------------------------------------Inner class----------------------------------------------------------
    /**
     * Holder pattern optimizing for security guard adapter listview
     **/
    public class SecurityGuardAdapterNew extends SimpleAdapter implements Filterable {
        /**
         * Holds the same list that was passed to the constructor, cast to ArrayList.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        /**
         * data must be an ArrayList; the cast below throws ClassCastException for any other List
         * type.
         */
        public SecurityGuardAdapterNew(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                ViewHolder holder;

                // A fresh row is inflated and its holder stored as the view's tag; recycled rows
                // reuse that holder, so the view lookups are skipped.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_item_security_guard, null);
                    holder = new ViewHolder();

                    holder.nameText = (TextView) vi.findViewById(R.id.tv_user_name);
                    holder.photo = (ImageView) vi.findViewById(R.id.img_photo);

                    vi.setTag(holder);

                    //get arraylist position
                    HashMap<String, String> lists = (HashMap<String, String>) getItem(position);

                    //Convert to string
                    String name = lists.get("Name");
                    String userPhoto = lists.get("Photo");
                    String userGender = lists.get("Gender");

                    //Set data to textview from arraylist
                    holder.nameText.setText(CommonUtilities.decodeText(name));

                    //Set data to imageview from arraylist
                    if (!userPhoto.equalsIgnoreCase(null) && !userPhoto.equalsIgnoreCase("null") && !userPhoto.equalsIgnoreCase("")) {
                        imageLoader.displayImage(userPhoto, holder.photo);
                    } else {
                        holder.photo.setImageResource(R.drawable.default_photo_security_guard);
                    }
                } else {
                    holder = (ViewHolder) vi.getTag();
                }

                //Simple way to reuse vi but need to reset to show the right data
                //get arraylist position
                HashMap<String, String> lists = (HashMap<String, String>) getItem(position);

                //Convert to string
                String name = lists.get("Name");
                String userPhoto = lists.get("Photo");
                String userGender = lists.get("Gender");

                //Set data to textview from arraylist
                holder.nameText.setText(CommonUtilities.decodeText(name));

                //Set data to imageview from arraylist
                if (!userPhoto.equalsIgnoreCase(null) && !userPhoto.equalsIgnoreCase("null") && !userPhoto.equalsIgnoreCase("")) {
                    imageLoader.displayImage(userPhoto, holder.photo);
                } else {
                    holder.photo.setImageResource(R.drawable.default_photo_security_guard);
                }

                return vi;
            } catch (Exception e) {
                Log.e(SecurityViewSecurityGuardsFragment.class.getSimpleName(), "Error :" + e.getMessage());
                return vi;
            }
        }

        /**
         * Caches the row's two child views so binding avoids repeated findViewById calls.
         */
        private class ViewHolder {
            ImageView photo;
            TextView nameText;
        }
    }


}
