/*
 * Fetches a list of streets or blocks from a web service, shows each as a row with a letter tile,
 * and opens either a block's detail screen or a search screen. onCreate reads the session (token,
 * user type) and the caller name from the arguments. onCreateView sets up the host activity's
 * toolbar, wires the back and search buttons, then calls loadDirectory, which checks the network
 * and the host before starting GetNeighbourhoodDirectoryTask. The task fills the shared fields
 * response, success, data and directoryItems on a background thread, and onPostExecute reads them
 * on the UI thread to show either the list, bound through CustomDirectoryAdapterNew, or the empty
 * layout. Tapping a row or the search icon hides this fragment and adds the next one on the back
 * stack, so going back shows this one again.
 */
package com.ixririx.pruksa.fragment.Security;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class NeighbourhoodDirectoryFragment extends Fragment {

    /**
     * Stays null until a load succeeds; the row click listener reads rows back through it.
     */
    private CustomDirectoryAdapterNew adapter;
    private ImageView searchIcon;
    private TextView titleText;
    private ListView streetListView;
    private RelativeLayout noDirectoryLayout;
    Fragment previousFragment = null;
    /**
     * Service action name, sent as the "sAction" request parameter.
     */
    String action = "getResidentDirectory";

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    /**
     * Rows added by the background task, each a map with keys BlockStreet, prefix and ChildUnit.
     * Nothing clears this list, so a second load appends its rows after the ones already here.
     */
    ArrayList<HashMap<String, Object>> directoryItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these two in that order.
     */
    Boolean success;
    JSONArray data;
    private LinearLayout directoryLayout;
    SessionManager sessionManager;
    private String companyId = "";
    private String userId = "";
    private String userType = "";
    private String pendingText = "";
    private String token = "";
    /**
     * Set from the "FRAGMENT_FROM" argument and passed to the next fragments as "fragment_before".
     */
    private String fragmentBefore = "";

    // Values read from each directory entry
    private String blockStreet, prefix;
    public NeighbourhoodDirectoryFragment() {
    }

    ImageLoader appHelper = ImageLoader.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_neighbourhood_directory, container, false);
        setupToolbar();

        // Change action-bar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar views belong to the host activity's layout, not to this fragment's view, so
        // they are found through getActivity().
        titleText = (TextView) getActivity().findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.txt_intercom));

        // Display search icon on action-bar
        searchIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        searchIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
        searchIcon.setVisibility(View.VISIBLE);

        // Back button
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        // The back button is hidden only when this screen was opened from
        // "SecurityHomeActivityBM".
        if(fragmentBefore.equalsIgnoreCase("SecurityHomeActivityBM")) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry, then hides the action bar that onCreateView
                // showed.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Keeps the soft keyboard closed when this screen opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        noDirectoryLayout = (RelativeLayout) v.findViewById(R.id.rl_no_directory);
        streetListView = (ListView) v.findViewById(R.id.lv_directory);
        directoryLayout = (LinearLayout) v.findViewById(R.id.ll_directory);
        // The search screen is added on top while this fragment is only hidden, so this view and
        // its loaded list are kept; the back stack entry lets Back remove the search screen and
        // show this one again.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                Fragment object = new SearchDirectoryFragment();
                FragmentManager cManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("fragment_before", fragmentBefore);
                object.setArguments(args);
                FragmentTransaction cTransaction = cManager.beginTransaction();
                cTransaction.hide(NeighbourhoodDirectoryFragment.this);
                cTransaction.add(R.id.frame_container, object);
                cTransaction.addToBackStack("NeighbourhoodDirectoryFragment");
                cTransaction.commit();
            }
        });

        // Runs every time the view is created, not just once per fragment.
        loadDirectory();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing the session manager
        sessionManager = new SessionManager(getActivity());

        // Get user detail from Session Manager
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> details = sessionManager.getUserDetails();
            companyId = details.get("companyid");
            userId = details.get("userid");
            userType = details.get("usertype");
            token = details.get("token");
        }

        // Getting fragment before
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentBefore = bundle.getString("FRAGMENT_FROM");
            Log.d("NeighbourhoodDirectoryFragment", "bundle: " +bundle);
        }
    }

    /**
     * Makes the activity's toolbar the support action bar and turns off the up arrow, home button
     * and built-in title, so the custom title TextView is what shows.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Has three outcomes: no network, host unreachable, or start the fetch. The first two dismiss
     * any progress dialog and show a message without starting a task, so the list stays as it was.
     */
    public void loadDirectory() {

        // Check network status before json request
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String noWifiText = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noWifiText, false);
        } else {
            if (CommonUtilities.isHostReachable()) {
                // For getting resident directory
                new GetNeighbourhoodDirectoryTask(action, token).execute();
                // Resets the shared logged-out flag once the fetch has been started.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String hostConnectionError = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), hostConnectionError, false);
            }
        }
    }

    /**
     * Built with empty from/to arrays, so SimpleAdapter binds nothing itself; getView draws the
     * tile and name for each row.
     */
    public class CustomDirectoryAdapterNew extends SimpleAdapter {

        private Context context;
        private ArrayList<HashMap<String, String>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ImageLoader appHelper = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();
        private String defaultColor = "#fffffff";

        public CustomDirectoryAdapterNew(Context context, List<? extends Map<String, ?>> data,
                                         int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.items = (ArrayList<HashMap<String, String>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder {
            ImageView imageView;
            TextView textView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;

                // A new row view is inflated only when there is none to recycle; recycled rows
                // reuse the ViewHolder stored in the tag and skip the findViewById calls.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_directory, null);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.iv_unit_photo);
                    holder.textView = (TextView) convertView.findViewById(R.id.tv_unit_name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Get image and name
                HashMap<String, Object> street = (HashMap<String, Object>) getItem(position);
                String prefix = (String) street.get("prefix");
                String streetName = (String) street.get("BlockStreet");
                // Check and assign the prefix
                if(prefix.equals("")) {
                    try {
                        String[] separatedString = streetName.split(" ");
                        String initial1 = separatedString[0];
                        String initial2 = separatedString[1];
                        prefix = String.valueOf(initial1.charAt(0)) + String.valueOf(initial2.charAt(0));
                    } catch (Exception e) {
                        prefix = String.valueOf(streetName.charAt(0));
                    }
                }

                com.amulyakhare.textdrawable.util.ColorGenerator GENERATOR = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
                // Every tile uses this same color.
                int color = Color.parseColor("#4ccff6");
                // Builds a rectangular drawable showing the prefix text on that color.
                com.amulyakhare.textdrawable.TextDrawable mDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRect(prefix, color);
                holder.imageView.setImageDrawable(mDrawable);
                holder.textView.setText(streetName);
            } catch (Exception e) {
                Log.e("CustomDirectoryAdapterNew", "Error :" + e.getMessage());
            }

            return convertView;
        }
    }

    // Get Neighbourhood directory task
    private class GetNeighbourhoodDirectoryTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own WebService instance.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetNeighbourhoodDirectoryTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog shows during the request.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... values) {

            // requestParams is a fragment field shared by every task; each run overwrites the same
            // two keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            response = webService.sendRequest(requestParams);
            // parseBoolean gives true only for the text "true" in any letter case; any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // If one entry fails to parse, the entries read before it stay in directoryItems and
            // success is set to false, so the no-directory layout is shown.
            if (success == true) {
                try {
                    // Kept in the field so onPostExecute can log how many entries arrived.
                    data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        // getString throws JSONException when a key is missing, which ends the
                        // loop and jumps to the catch below.
                        blockStreet = jsonObject.getString("BlockStreet");
                        prefix = jsonObject.getString("prefix");
                        String childUnit = jsonObject.getString("ChildUnit");

                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("BlockStreet", blockStreet);
                        map.put("prefix", prefix);
                        map.put("ChildUnit", childUnit);

                        directoryItems.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Turns a parse error into the same empty-layout result as a failed response.
                    success = false;
                    Log.d("NeighbourhoodDirectoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("NeighbourhoodDirectoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Hide the progress dialog
            CommonUtilities.dismissProgressDialog();

            // Advertisement dialog box
            CommonUtilities.rowTapAllowed = true;

            // Shows the list only when the request succeeded and every entry parsed.
            if (success == true) {
                try {
                    Log.d("Jack", String.valueOf(data.length()));
                    directoryLayout.setVisibility(View.VISIBLE);
                    noDirectoryLayout.setVisibility(View.GONE);
                    // The adapter wraps the directoryItems list itself, so rows added to that list
                    // later appear here too.
                    adapter = new CustomDirectoryAdapterNew(getActivity(),
                            directoryItems, R.layout.list_single_directory, new String[]{}, new int[]{});
                    adapter.notifyDataSetChanged();
                    streetListView.setAdapter(adapter);
                    streetListView.setTextFilterEnabled(true);
                    streetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            CommonUtilities.prepareNavigation(getActivity(), userType);

                            // Returns the map from directoryItems at the tapped position, with the
                            // stored prefix, which may be empty, not the one derived for the tile.
                            HashMap<String, Object> block = (HashMap<String, Object>) adapter.getItem(position);
                            String streetName = (String) block.get("BlockStreet");
                            String childUnit = (String) block.get("ChildUnit");
                            String prefix = (String) block.get("prefix");

                            // The block screen receives the row's street name, child units, prefix
                            // and the caller name, and is added over this hidden fragment just
                            // like the search screen.
                            Fragment object = new DirectoryStreetBlockFragment();
                            FragmentManager cManager = getActivity().getSupportFragmentManager();
                            Bundle args = new Bundle();
                            args.putString("BlockStreet", streetName);
                            args.putString("ChildUnit", childUnit.toString());
                            args.putString("prefix", prefix);
                            args.putString("fragment_before", fragmentBefore);
                            object.setArguments(args);
                            FragmentTransaction cTransaction = cManager.beginTransaction();
                            cTransaction.hide(NeighbourhoodDirectoryFragment.this);
                            cTransaction.add(R.id.frame_container, object);
                            cTransaction.addToBackStack("NeighbourhoodDirectoryFragment");
                            cTransaction.commit();
                        }
                    });
                } catch (Exception e) {
                    Log.e("NeighbourhoodDirectoryFragment", "Error :" + e.getMessage());
                }
            } else {
                // Shown when the service reports failure or an entry fails to parse.
                directoryLayout.setVisibility(View.GONE);
                noDirectoryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
