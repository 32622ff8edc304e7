/*
 * Shows the signed-in user's favourite visitors in a swipeable list fetched from the web service,
 * and lets the user open, add or delete entries. onCreate reads the session token and wires the
 * toolbar back button. onCreateView binds the views and calls setupListeners, which ends by
 * calling loadFavouriteList. That method starts GetMyFavouriteListsTask, which parses the reply
 * off the main thread and then, on the main thread, appends the rows to favouriteList and builds a
 * new CustomFavListAdapter over that same list. Deletion goes through a confirm dialog and
 * DeleteMyFavouriteListTask, which reloads on success; both tasks share the webParams, response
 * and success fields.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.FavouriteContactAddNewActivity;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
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
 * A simple {@link Fragment} subclass.
 */
public class FavouriteVisitorListingFragment extends Fragment {

    /**
     * Action names sent as sAction. getListAction is also compared by reference inside
     * GetMyFavouriteListsTask, so that task must be given this same field and not an equal string
     * built elsewhere.
     */
    private String getListAction = "getMyFavouriteLists";
    private String deleteAction  = "deleteMyFavouriteList";

    /**
     * Session values filled in onCreate from the stored user map; token is the one passed to both
     * request tasks.
     */
    private String token          = "";
    private String userId         = "";
    private String companyId      = "";
    private String userType       = "";
    private String accessLevel    = "";
    private String rootFavourite  = "";

    /**
     * Scratch fields written by GetMyFavouriteListsTask on its background thread while it parses
     * each record; their current values are copied into a new map for every row.
     */
    private String favouriteId;
    private String personalJson;
    private String vehicleJson;

    /**
     * Per-row visitor details, reset to empty strings before each record is parsed, so a record
     * without PERSONAL data gets empty values instead of the previous record's.
     */
    private String visitorName = "";
    private String visitorGender = "";
    private String visitorPhoto = "";
    private String visitorMobile = "";
    private String visitorEmail = "";
    private String visitorNationality = "";
    private String visitorIdentityType = "";
    private String visitorIdentityNo = "";

    /**
     * Per-row vehicle details, reset the same way, so a record with an empty VEHICLE value gets
     * empty vehicle fields.
     */
    private String vehicleType = "";
    private String vehicleNo = "";
    private String vehicleColor = "";

    /**
     * FRAGMENT_FROM value from the arguments, forwarded to the detail fragment as
     * FRAGMENT_FROM_ROOT when a row is tapped.
     */
    private String fromFragment = "";

    /**
     * One RequestParams instance shared by both tasks. Each put replaces the key of the same name,
     * and keys set by one request stay in the object for the next one.
     */
    RequestParams webParams = new RequestParams();
    /**
     * Last reply and its parsed success flag, written in doInBackground and read in onPostExecute
     * of whichever task ran last.
     */
    HashMap<String,Object> response ;
    boolean success ;
    JSONArray dataArray ;

    private ListView listView; private SwipeRefreshLayout swipeRefresh; private RelativeLayout rlNoFavourite; private TextView tvNoFavourite; private Button btnAddNow; private ImageView toolbarIcon;
    AlertDialog confirmDialog ;
    AlertDialog addDialog ;

    private AVLoadingIndicatorView loadingIndicator;
    private CustomFavListAdapter adapter;
    private SessionManager sessionManager;

    private SharedPreferences prefs;

    String[] requiredPermissions = {
        Manifest.permission.READ_CONTACTS
    } ;

    /**
     * When equal to first, ignoring case, a list load uses the inline loading indicator; any other
     * value makes it use the modal progress dialog instead.
     */
    private String loadMode = "first" ;
    private boolean pendingReload = false ;

    /**
     * Backing list for the adapter. CustomFavListAdapter keeps this same instance as its items, so
     * clearing it also empties what the adapter shows.
     */
    ArrayList<HashMap<String,Object>> favouriteList  = new ArrayList<HashMap<String, Object>>() ;

    Boolean loading = false;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Options for imageLoader: images are cached in memory and on disk, and EXIF orientation is
     * applied when they are decoded.
     */
    DisplayImageOptions displayOptions;
    {
        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
        displayOptionsBuilder.cacheInMemory(true);
        displayOptionsBuilder.cacheOnDisk(true);
        displayOptionsBuilder.considerExifParams(true);
        displayOptions = displayOptionsBuilder.build();
    }

    boolean refreshRequested = false ;

    public FavouriteVisitorListingFragment() {
        // Required empty public constructor
    }

    /**
     * Deletes one favourite on a background thread and reloads the list if the server reports
     * success. The progress dialog opened in onPreExecute is closed in onPostExecute whatever the
     * outcome.
     */
    public class DeleteMyFavouriteListTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action ;
        private final String token ;
        private final String favId ;

        DeleteMyFavouriteListTask(String a, String t , String f) {
            action = a ;
            token = t ;
            favId = f ;
        }
        @Override
        protected Void doInBackground(Void... arg0) {

            // These keys overwrite any earlier values of the same name in the shared webParams
            // before the request is sent.
            webParams.put("sAction", action);
            webParams.put("sToken", token);
            webParams.put("arrFavouriteId",favId);

            response = webService.sendRequest( webParams ) ;
            // Boolean.parseBoolean gives true only for the text true in any letter case; every
            // other value counts as failure.
            success = Boolean.parseBoolean( response.get("success").toString() ) ;
            Log.d("RESPONSE" , String.valueOf( response ) );

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // isAdded skips the UI work if the fragment was detached while the request ran. The
            // list is cleared first because the reload appends to it rather than replacing it.
            if( isAdded() ){
                if( success) {
                    favouriteList.clear();
                    loadFavouriteList();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog( getActivity() , getResources().getString(R.string.loading_progress) ) ;
        }
    }

    /**
     * Fetches the favourites and turns each JSON record into a flat map of twelve string values
     * under the keys that getView and the item click listener read.
     */
    public class GetMyFavouriteListsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action ;
        private final String token ;
        /**
         * rows is filled on the background thread and only merged into favouriteList in
         * onPostExecute, so the list the adapter reads changes only on the main thread.
         */
        private final ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String, Object>>() ;

        GetMyFavouriteListsTask(String a, String t ) {
            action = a ;
            token = t ;
        }
        @Override
        protected Void doInBackground(Void... arg0) {

            webParams.put("sAction", action);
            webParams.put("sToken", token);

            response = webService.sendRequest( webParams ) ;
            success = Boolean.parseBoolean( response.get("success").toString() ) ;
            Log.d("RESPONSE" , String.valueOf( response ) );

            if( success ) {
                try {

                    // Compares string references, not contents. It holds because loadFavouriteList
                    // passes the getListAction field itself into the constructor.
                    if (action == getListAction) {

                        // PERSONAL and VEHICLE are read with getString and parsed again as JSON
                        // objects, so they work whether the server sends them as nested objects or
                        // as JSON text.
                        dataArray = new JSONArray( response.get("data").toString() ) ;
                        for( int i = 0 ; i < dataArray.length() ; i++ ) {
                            // getString throws JSONException when a key is absent, which ends the
                            // loop at that record. Rows built before it are already in rows and
                            // are still shown.
                            JSONObject json = dataArray.getJSONObject(i) ;
                            if( !json.getString("id").equalsIgnoreCase("") ) favouriteId = json.getString("id");
                            // Example: a record with PERSONAL set and VEHICLE empty yields a row
                            // with name, mobile and the other personal fields filled and the three
                            // vehicle keys mapped to empty strings.
                            personalJson = vehicleJson = "";
                            if( !json.getString("PERSONAL").equalsIgnoreCase("") ) personalJson = json.getString("PERSONAL");
                            if( !json.getString("VEHICLE").equalsIgnoreCase("") ) vehicleJson = json.getString("VEHICLE");
                            visitorName = visitorGender = visitorPhoto = visitorMobile = visitorEmail = visitorNationality = visitorIdentityType = visitorIdentityNo = "";
                            vehicleType = vehicleNo = vehicleColor = "";

                            if( !personalJson.equalsIgnoreCase("") ) {
                                JSONObject personalJsons = new JSONObject(personalJson);
                                visitorName = personalJsons.getString("name");
                                visitorGender = personalJsons.getString("gender") ;
                                visitorPhoto = personalJsons.getString("photo") ;
                                visitorMobile = personalJsons.getString("mobile") ;
                                visitorEmail = personalJsons.getString("email") ;
                                visitorNationality = personalJsons.getString("nationality") ;
                                visitorIdentityType = personalJsons.getString("identityType") ;
                                visitorIdentityNo = personalJsons.getString("identityNo") ;
                            }

                            if( !vehicleJson.equalsIgnoreCase("") ) {
                                JSONObject vehicleJsons = new JSONObject(vehicleJson);
                                vehicleType = vehicleJsons.getString("vehicleType") ;
                                vehicleNo = vehicleJsons.getString("vehicleNo") ;
                                vehicleColor = vehicleJsons.getString("vehicleColor") ;
                            }

                            // These keys must match the ones read in CustomFavListAdapter.getView
                            // and the id read by the item click listener.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", favouriteId);
                            map.put("name", visitorName);
                            map.put("gender", visitorGender );
                            map.put("photo", visitorPhoto);
                            map.put("mobile", visitorMobile);
                            map.put("email", visitorEmail);
                            map.put("nationality", visitorNationality);
                            map.put("identityType", visitorIdentityType);
                            map.put("identityNo", visitorIdentityNo);
                            map.put("vehicleType", vehicleType);
                            map.put("vehicleNo", vehicleNo);
                            map.put("vehicleColor", vehicleColor);

                            rows.add(map);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FavouriteVisitorListingFragment" , "Fail to catch json data. ") ;
                }
            } else {
                // On failure rows stays empty, so onPostExecute appends nothing and shows the
                // empty state.
                Log.e("FavouriteVisitorListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appended before the isAdded check, so the shared list grows even if the view is
            // gone. Callers clear favouriteList before each reload so rows are not duplicated.
            favouriteList.addAll(rows);

            // Closes whichever loader onPreExecute opened, chosen by the same loadMode test.
            if( loadMode.equalsIgnoreCase("first") ) CommonUtilities.hideLoader(loadingIndicator) ;
            else CommonUtilities.dismissProgressDialog() ;

            if( isAdded() ){
                if( success ) {

                    // On success the list and the toolbar add icon are shown and the empty-state
                    // layout with its add button is hidden.
                    swipeRefresh.setVisibility( View.VISIBLE );
                    toolbarIcon.setVisibility( View.VISIBLE );
                    btnAddNow.setVisibility( View.GONE );
                    rlNoFavourite.setVisibility( View.GONE );

                    Log.d("FavouriteVisitorListingFragment" , "favouriteContactList:"+ favouriteList);

                    try {

                        if( getActivity() != null ) {

                            // A new adapter is built on every successful load, over favouriteList
                            // itself. The empty from and to arrays leave all row binding to
                            // getView.
                            adapter = new CustomFavListAdapter(getActivity(), favouriteList,
                                    R.layout.list_single_favourite_contact_item,
                                    new String[]{},
                                    new int[]{}
                            );
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();

                            // Opens the detail fragment on top of this one. It is added, not
                            // replaced, and this fragment is hidden, so going back shows this list
                            // again with its state kept.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {

                                        // getItem reads the same list the rows were built from, so
                                        // the tapped position maps directly to a favouriteList
                                        // entry and its id.
                                        HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
                                        String favId = (String) map.get("id");

                                        Fragment favouriteVisitorDetailFragment = new FavouriteVisitorDetailFragment();
                                        Bundle b = new Bundle();
                                        b.putString("FRAGMENT_FROM", "FavouriteVisitorListingFragment");
                                        b.putString("FRAGMENT_FROM_ROOT", fromFragment);
                                        b.putString("favId", favId);
                                        favouriteVisitorDetailFragment.setArguments(b);

                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.add(R.id.frame_container, favouriteVisitorDetailFragment);
                                        fragmentTransaction.hide( FavouriteVisitorListingFragment.this ) ;
                                        fragmentTransaction.addToBackStack("FavouriteVisitorListingFragment");
                                        fragmentTransaction.commit();
                                    } catch ( IndexOutOfBoundsException e ) {
                                        Log.e("FavouriteVisitorListingFragment", "Index out of bound Error :" + e.getMessage() );
                                    }
                                }
                            });
                        }
                    } catch ( Exception e ) {
                        Log.e("FavouriteVisitorListingFragment" , "Error :"+ e.getMessage() );
                    }

                    // Cleared only on the success path.
                    loading = false ;

                } else {

                    // Any unsuccessful reply hides the list and the toolbar add icon and shows the
                    // empty-state layout, whose own button opens the same add options.
                    swipeRefresh.setVisibility( View.GONE );
                    toolbarIcon.setVisibility( View.GONE );
                    btnAddNow.setVisibility( View.VISIBLE );
                    rlNoFavourite.setVisibility( View.VISIBLE );

                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Opens the loader that onPostExecute closes, picked by the same loadMode test.
            if( loadMode.equalsIgnoreCase("first") ) CommonUtilities.showLoader( loadingIndicator ) ;
            else CommonUtilities.showProgressDialog( getActivity() , getResources().getString(R.string.loading_progress) ) ;

        }
    }

    /**
     * Asks for confirmation before deleting favId. setCancelable(false) means the back key does
     * not close the dialog, only its two buttons do.
     */
    private void showDeleteConfirmDialog( final String favId ){
        View v = LayoutInflater.from( getActivity() ).inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setView( v );
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) v.findViewById(R.id.layout_root) ;
        Button btnYes = (Button) v.findViewById( R.id.btn_positive );
        Button btnCancel = (Button) v.findViewById(R.id.btn_negative) ;
        TextView tvMsg = (TextView) v.findViewById(R.id.tv_msg) ;
        ImageView ivIcon = (ImageView) v.findViewById(R.id.img_icon) ;

        // The rounded dialog and button backgrounds are applied only on Lollipop and later; older
        // versions keep the layout's defaults.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnYes.setBackgroundResource( R.drawable.common_dialog_button_right ) ;
            btnCancel.setBackgroundResource( R.drawable.common_dialog_button_left ) ;
        }

        // Text and icon setup is wrapped so a resource lookup failure is logged and the dialog
        // still opens.
        try {

            btnYes.setText(getResources().getString(R.string.txt_action_yes));
            btnCancel.setText(getResources().getString(R.string.txt_action_cancel));

            ivIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText( getResources().getString(R.string.txt_confirm_delete_fav_msg) );

        } catch ( Exception e ){
            Log.e( "FavouriteVisitorListingFragment" , "" + e.getMessage() ) ;
        }

        confirmDialog = builder.create();
        // A transparent window background lets the layout's own drawable give the dialog its
        // shape.
        confirmDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT)) ;
        confirmDialog.show();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes starts the delete and at once empties the list and detaches the adapter, so
                // the row disappears before DeleteMyFavouriteListTask reloads. Because
                // adapter.items is favouriteList, its clear repeats the one above.
                deleteFavourite(favId) ;
                pendingReload = false ;
                favouriteList.clear();
                confirmDialog.dismiss();

                refreshRequested = true ;
                adapter.items.clear() ;
                // With no adapter attached the ListView shows nothing until a successful reload
                // sets a new one.
                listView.setAdapter(null);
                adapter.notifyDataSetChanged();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                refreshRequested = false ;
            }
        });

    }

    /**
     * Pops every back stack entry, from the first one inclusive, so nothing earlier remains to go
     * back to.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            int first = manager.getBackStackEntryAt(0).getId();
            // 1: pop inclusive of the first entry
            manager.popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Builds the add options dialog in code: the inflated layout's children are removed and three
     * full-width buttons are added with one-pixel divider views between them.
     */
    private void showAddOptionsDialog() {

        View v = LayoutInflater.from( getActivity() ).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setView( v );
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) v.findViewById(R.id.layout_root) ;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.removeAllViewsInLayout();

        // 8dp converted to pixels for the current screen, for example 16 pixels at density 2.0 or
        // 24 at density 3.0, used as top and bottom padding.
        int pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) );
        rootLayout.setPadding( 0 , pixels , 0 , pixels );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
        }

        TextView cellLine = new TextView( getContext() ) ;
        cellLine.setBackgroundColor( getResources().getColor( R.color.txt_subtitle_black_color ) ) ;
        cellLine.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        cellLine.setHeight(1);

        TextView cellLine2 = new TextView( getContext() ) ;
        cellLine2.setBackgroundColor( getResources().getColor( R.color.txt_subtitle_black_color ) ) ;
        cellLine2.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        cellLine2.setHeight(1);

        Button btnAddNew = new Button( getContext() ) ;
        btnAddNew.setText( getResources().getString( R.string.txt_add_new ) );
        btnAddNew.setAllCaps( false ) ;
        btnAddNew.setTextColor( getResources().getColor( R.color.light_blue ) );
        btnAddNew.setBackgroundColor( Color.WHITE );

        Button btnAddFromListing = new Button( getContext() ) ;
        btnAddFromListing.setText( getResources().getString( R.string.txt_add_visitor_from_listing ) );
        btnAddFromListing.setAllCaps( false ) ;
        btnAddFromListing.setTextColor( getResources().getColor( R.color.light_blue ) );
        btnAddFromListing.setBackgroundColor( Color.WHITE );

        Button btnPhonebook = new Button( getContext() ) ;
        btnPhonebook.setText( getResources().getString( R.string.txt_import_from_contact ) );
        btnPhonebook.setTextColor( getResources().getColor( R.color.light_blue ) );
        btnPhonebook.setAllCaps( false ) ;
        btnPhonebook.setBackgroundColor( Color.WHITE );

        rootLayout.addView( btnAddNew , lp );
        rootLayout.addView( cellLine );
        rootLayout.addView( btnAddFromListing , lp );
        rootLayout.addView( cellLine2 );
        rootLayout.addView( btnPhonebook , lp );

        // All three buttons open FavouriteContactAddNewActivity with request code 10 and differ
        // only in actionCode. onActivityResult reloads the list when that activity returns
        // RESULT_OK.
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getActivity() , FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 100) ;
                startActivityForResult( intent , 10 ) ;
                addDialog.dismiss() ;
            }
        });

        btnAddFromListing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getActivity() , FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 200) ;
                startActivityForResult( intent , 10 ) ;
                addDialog.dismiss() ;
            }
        });

        btnPhonebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getActivity() , FavouriteContactAddNewActivity.class);
                intent.putExtra("actionCode", 300) ;
                startActivityForResult( intent , 10 ) ;
                addDialog.dismiss() ;
            }
        });

        // addDialog is assigned after the listeners are set, which is enough because they only
        // read it when a button is clicked after show.
        addDialog = builder.create();
        addDialog.setCanceledOnTouchOutside( true);
        addDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT)) ;
        addDialog.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before setupListeners, which uses toolbarIcon, swipeRefresh and
        // btnAddNow and then starts the first load.
        View rootView = inflater.inflate( R.layout.fragment_favourite_visitor_listing, container, false ) ;

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show() ;

        bindViews(rootView);
        setupListeners();

        return rootView ;
    }

    /**
     * Reloads only when the add screen, started with request code 10, returns RESULT_OK; every
     * other result is ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK )
        {
            if ( requestCode == 10 ) {
                // The spinner is set and cleared around an asynchronous call, so it stops before
                // the data arrives; the task's own loader covers the wait.
                swipeRefresh.setRefreshing(true);
                // Cleared before the reload because GetMyFavouriteListsTask appends to
                // favouriteList; without this the rows would appear twice.
                favouriteList.clear();
                if( adapter != null ) adapter.notifyDataSetChanged();
                loadFavouriteList(  );
                CommonUtilities.loggedOutFlag = false;
                swipeRefresh.setRefreshing(false);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Whatever the request code, a grant in the first result slot opens the system contacts
        // picker with request code 20.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent( Intent.ACTION_PICK , ContactsContract.Contacts.CONTENT_URI );
            startActivityForResult( intent , 20 );
        }
    }

    /**
     * The toolbar title and icon are looked up through getActivity(), not inside rootView. toolbarIcon is
     * stored as an ImageView but cast to ImageButton.
     */
    public void bindViews( View rootView ){

        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        listView = (ListView) rootView.findViewById(R.id.lv_favourite);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        rlNoFavourite = (RelativeLayout) rootView.findViewById(R.id.rl_no_favourite_contact);
        tvNoFavourite = (TextView) rootView.findViewById(R.id.tv_no_fav_contact);
        btnAddNow = (Button) rootView.findViewById(R.id.btn_add_now);

        // toolbar title
        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title) ;
        // The toolbar belongs to the host activity, so its views must already exist when this runs
        // from onCreateView.
        toolbarTitle.setText( getResources().getString(R.string.txt_favourite_contact) );

        // Toolbar icon
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon) ;
        // The add icon is set as the button's background, not its image content.
        toolbarIcon.setBackground( android.support.v4.content.ContextCompat.getDrawable( getActivity() , R.drawable.ic_action_content_add)) ;
        toolbarIcon.setVisibility( View.VISIBLE ) ;
    }

    /**
     * Starts a delete only after both the network check and the host reachability check pass. On
     * either failure it closes any open progress dialog and shows the matching message;
     * loggedOutFlag is reset only when the task starts.
     */
    public void deleteFavourite( String favId ) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if( CommonUtilities.isHostReachable() ) {
                DeleteMyFavouriteListTask deleteMyFavouriteListTask = new DeleteMyFavouriteListTask(deleteAction, token, favId);
                deleteMyFavouriteListTask.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false) ;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences file opened in private mode.
        prefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext()) ;
        sessionManager.redirectToLogin() ;
        HashMap<String, String> user = sessionManager.getUserDetails() ;
        // Values from the session's stored user map; only token is sent with the requests here,
        // and userType decides accessLevel below.
        token = user.get("token") ;
        userId = user.get("userid") ;
        companyId = user.get("companyid") ;
        userType = user.get("usertype") ;

        // Arguments are optional; without them fromFragment and rootFavourite stay empty strings.
        Bundle bundle = getArguments() ;
        if( bundle != null ) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            if( bundle.containsKey("FRAGMENT_ROOT_FAV") ) rootFavourite = bundle.getString("FRAGMENT_ROOT_FAV");
            Log.d("FavouriteVisitorListingFragment","bundle: "+ bundle );
        }

        // determine access level
        boolean isOwner = userType.equalsIgnoreCase ( "Owner" ) ;
        boolean isStaff = userType.equalsIgnoreCase ( "Staff" ) ;
        // Owner or Staff, compared ignoring case, gets ADMIN; any other user type leaves
        // accessLevel empty.
        if ( isOwner || isStaff ) { accessLevel = "ADMIN" ; }

        // toolbar setting
        ImageButton back = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn) ;
        // The back button replaces the container with MoreUserMenuFragment and then clears the
        // back stack, instead of popping to the previous screen.
        back.setVisibility( View.VISIBLE );
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager();
                MoreUserMenuFragment fragment = new MoreUserMenuFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.frame_container, fragment);
                fragmentManager.commit();
                clearBackStack();
            }
        });
    }

    /**
     * Same network and host checks as deleteFavourite before starting GetMyFavouriteListsTask.
     * Callers clear favouriteList first when reloading, since the task appends to it.
     */
    public void loadFavouriteList( ) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if( CommonUtilities.isHostReachable() ) {
                GetMyFavouriteListsTask getMyFavouriteListsTask = new GetMyFavouriteListsTask(getListAction, token);
                getMyFavouriteListsTask.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false) ;
        }
    }

    /**
     * Must run after bindViews, because every view used here is assigned there. The last step
     * starts the first list load.
     */
    public void setupListeners( ) {
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAddOptionsDialog();

            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads only when the network and host checks pass; otherwise
                // the current rows stay and a message is shown.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if( CommonUtilities.isHostReachable() ) {
                        swipeRefresh.setRefreshing(true);
                        favouriteList.clear();
                        if( adapter != null ) adapter.notifyDataSetChanged();
                        loadFavouriteList(  );
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false) ;
                }
                // Reached on every path, so the pull spinner stops right after the request is
                // started or refused, not when data arrives.
                swipeRefresh.setRefreshing(false);
            }
        });

        btnAddNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptionsDialog() ;
            }
        });

        // First load
        loadFavouriteList(    ) ;

    }

    /**
     * Binds favourite rows by hand in getView: name, mobile, photo with a gender default, a swipe
     * that reveals a trash button, and a delete confirmation per row.
     */
    public class CustomFavListAdapter extends SimpleAdapter implements Filterable {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        private Context context;
        public LayoutInflater inflater = null;
        /**
         * One progress bar per position, filled in position order as rows are first bound; it
         * stops growing once it holds as many entries as items.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomFavListAdapter(Context c, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(c, data, resource, from, to);
            this.context = c;
            // items refers to the list passed in, not a copy, so it is the fragment's
            // favouriteList.
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder ;

            try {

                // Only newly inflated rows get a ViewHolder; recycled rows reuse the one stored in
                // their tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_favourite_contact_item, null);
                    holder = new ViewHolder() ;

                    holder.tvMobile = (TextView) convertView.findViewById(R.id.tv_mobile) ;
                    holder.tvName = (TextView) convertView.findViewById(R.id.tv_name) ;
                    holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo) ;
                    holder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo) ;
                    holder.swipeReveal = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
                    holder.ibTrash = (ImageButton) convertView.findViewById(R.id.ib_trash);

                    convertView.setTag(holder) ;

                    // Example with three items: rows for positions 0 and 1 inflate fresh and grow
                    // the list to sizes 1 and 2; a recycled view bound to position 2 finds size
                    // equal to 2 and adds its bar as the third entry.
                    if ( progressBars.size() < items.size()) {
                        holder.ivPhoto.setTag( position );
                        progressBars.add( position , holder.pbPhoto );
                    }

                } else {

                    holder = (ViewHolder) convertView.getTag() ;

                    if ( progressBars.size() < items.size() ) {
                        if ( progressBars.size() == position ) {
                            progressBars.add( position , holder.pbPhoto );
                        }
                    }

                }

                // Show mode and right drag edge are set on every bind, for both fresh and recycled
                // rows.
                holder.swipeReveal.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeReveal.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));

                // swipeListening marks the holder so a recycled row keeps a single swipe listener
                // instead of gaining another on each bind.
                if ( !holder.swipeListening ) {
                holder.swipeListening = true ;
                holder.swipeReveal.addSwipeListener(new SwipeLayout.SwipeListener() {

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment" , "onStartOpen") ;

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        //when user's hand released.
                        Log.d("FavouriteVisitorListingFragment" , "onHandRelease") ;
                    }
                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d("FavouriteVisitorListingFragment" , "onUpdate") ;
                    }
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment" , "onStartClose") ;
                    }
                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment" , "onOpen") ;
                    }
                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("FavouriteVisitorListingFragment" , "onClose") ;
                    }
                });
                }

                // The row's map from favouriteList, holding the keys built in
                // GetMyFavouriteListsTask.
                HashMap<String, Object> map = (HashMap<String, Object>) getItem( position );

                final String id = (String) map.get("id") ;
                String name = (String) map.get("name") ;
                String gender = (String) map.get("gender") ;
                String photo = (String) map.get("photo") ;
                String mobile = (String) map.get("mobile") ;
                String email = (String) map.get("email") ;
                String nationality = (String) map.get("nationality") ;
                String identityType = (String) map.get("identityType") ;
                String identityNo = (String) map.get("identityNo") ;

                String vehicleType = (String) map.get("vehicleType") ;
                String vehicleNo = (String) map.get("vehicleNo") ;
                String vehicleColor = (String) map.get("vehicleColor") ;

                // Name and mobile pass through CommonUtilities.decodeText before display.
                holder.tvName.setText( CommonUtilities.decodeText( name ) );
                holder.tvMobile.setText( CommonUtilities.decodeText( mobile )  );

                // A photo value other than empty or the literal text null is loaded through
                // imageLoader. If the view still has no drawable right after that call, a default
                // is shown: gender F picks the female image, any other value the male one.
                if( !photo.equalsIgnoreCase( null ) && !photo.equalsIgnoreCase( "null" ) && !photo.equalsIgnoreCase( "" ) ) {
                    imageLoader.displayImage( photo , holder.ivPhoto , displayOptions );
                    if( holder.ivPhoto.getDrawable() == null ){
                        if ( !gender.equalsIgnoreCase("F") ) {
                            holder.ivPhoto.setImageResource( R.drawable.default_photo_male_visitor ) ;
                        } else {
                            holder.ivPhoto.setImageResource( R.drawable.default_photo_female_visitor ) ;
                        }
                    }
                } else {
                    if ( !gender.equalsIgnoreCase("F") ) {
                        holder.ivPhoto.setImageResource( R.drawable.default_photo_male_visitor ) ;
                    } else {
                        holder.ivPhoto.setImageResource( R.drawable.default_photo_female_visitor ) ;
                    }
                }

                // After one second the photo is shown and its progress bar hidden, whether or not
                // the image has finished loading. The Handler is created on the thread running
                // getView, the main thread, so the runnable runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.ivPhoto.setVisibility( View.VISIBLE );
                        holder.pbPhoto.setVisibility( View.GONE);
                    }
                }, 1000);

                // The trash listener is set on every bind so it deletes the id of the row now
                // shown, not that of the row the view was first created for.
                holder.ibTrash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirmDialog( id ) ;
                    }
                });

            } catch ( Exception e ){
                // Any exception while binding is logged, and the view is returned as far as it was
                // filled.
                Log.e( "FavouriteVisitorListingFragment" , "Error :" + e.getMessage() );
            }

            return convertView;
        }

        /**
         * Holds the row's child views so recycled rows skip the findViewById lookups;
         * swipeListening records whether the swipe listener was already attached.
         */
        private class ViewHolder {
            TextView tvName ;
            TextView tvMobile ;
            ImageView ivPhoto ;
            ProgressBar pbPhoto ;
            SwipeLayout swipeReveal ;
            ImageButton ibTrash ;
            boolean swipeListening ;
        }

    }

}
