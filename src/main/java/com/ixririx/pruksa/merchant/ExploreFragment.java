/*
 * Shows a merchant explore screen: a carousel of bundled images, a horizontal row of categories
 * and a vertical list of nearby stores fetched from a REST service. onCreateView binds the views
 * and calls initLocation, which picks coordinates from GPS or a fixed default pair and starts
 * getcategory. When the category fetch finds a "category" key, getcategory starts getstores;
 * otherwise it only hides the spinner. Both tasks fetch off the UI thread and hand over a fresh
 * list through a field, which onPostExecute publishes to the static lists. Scrolling to the bottom
 * widens the requested range and reruns getstores; a search submission reruns the whole chain.
 */
package com.ixririx.pruksa.merchant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Categoriesgetset;
import com.ixririx.pruksa.merchant_getset.Storegetset;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Explore screen fragment
 */
public class ExploreFragment extends Fragment {

    public View rootView;
    /**
     * Recreated in onCreateView, then refilled in place by getstores so the adapter built over it
     * keeps seeing the current stores.
     */
    public static ArrayList<Storegetset> stores;
    public static ArrayList<Categoriesgetset> categories;
    private RecyclerView storeList;
    private RecyclerView categoryGrid;
    private RelativeLayout topImageFrame;
    private ViewPager topPager;
    private AdapterStoreList storeAdapter;
    private AdapterCategoryGrid categoryAdapter;
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private TabLayout tabLayout;
    private LinearLayout loadingSpinner;

    /**
     * Set by fetchStores to "notnull" when the response carries a "Stores" array and "null" when
     * it carries an "id" object; stays unchanged if the fetch fails before either branch.
     */
    private String storeListState;
    private ConnectionDetector connectionDetector;
    private Boolean connected;
    private NestedScrollView mainScroll;
    private GPSTracker gpsTracker;
    private ProgressBar progressBar;
    private ImageView pagerImage;

    /**
     * lastStoreId is the store_id of the final element of the latest non-empty "Stores" array.
     * requestedStoreId is the value it had when paging last started, so equal values mean the
     * previous page added nothing new.
     */
    private String lastStoreId;
    private String requestedStoreId;
    private EditText searchInput;
    private ImageButton backButton;
    private ImageButton locationButton;
    /**
     * True only while a non-empty search text is submitted; fetchStores then adds the encoded text
     * as a search parameter.
     */
    private Boolean searchActive = false;
    private Boolean categoriesLoaded = false;
    private Boolean noResults = false;
    /**
     * Marks a paging load started from the scroll listener, so getstores shows the small progress
     * bar instead of the full spinner and skips the carousel and listener setup.
     */
    private Boolean loadingMore = false;
    private Boolean firstLoad = true;
    private Handler autoScrollHandler;

    private Runnable autoScrollRunnable;
    /**
     * Hand-off lists written by fetchStores and fetchCategories on the background thread and
     * copied into each task's own field right after the fetch.
     */
    private ArrayList<Storegetset> fetchedStores;
    private ArrayList<Categoriesgetset> fetchedCategories;
    /**
     * Remember which RecyclerView already has a touch listener, so a repeated load adds no second
     * listener to the same view.
     */
    private RecyclerView categoryTouchView;
    private RecyclerView storeTouchView;
    /**
     * Number of extra stores requested per paging step, added to toIndex each time the bottom is
     * reached.
     */
    private int pageLimit = 5;
    private String searchText;
    private String errorMessage;

    /**
     * Its length is the carousel page count for both the adapter and the auto-scroll wrap-around.
     */
    private int[] carouselImages = {R.drawable.carousel1, R.drawable.carousel2, R.drawable.carousel3};

    // Default location
    public double latitude = 3.053396;
    public double longitude = 101.638271;

    /**
     * Range sent as from and to; fromIndex stays 0 and only toIndex grows, so a search after
     * paging also uses the widened range.
     */
    public int fromIndex = 0;
    public int toIndex = 200;
    AlertDialogManager alertDialogManager = new AlertDialogManager();


    /**
     * Walks the view tree depth first and gives every non-EditText view a listener that hides the
     * keyboard. The listener returns false, so the touch still reaches the view's own handling; an
     * EditText is left without one so tapping the field does not close its own keyboard.
     */
    private void hideKeyboardOnTouch(final View view) {
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                hideKeyboardOnTouch(innerView);
            }
        }
    }


    /**
     * Builds a new ConnectionDetector on each call and returns its isConnected result.
     */
    private boolean checkConnection() {
        connectionDetector = new ConnectionDetector(getActivity());
        if (connectionDetector.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * With no connection only a message dialog is shown and nothing is fetched. With a connection
     * but no location available, the GPS dialog is shown and the defaults are set, but no fetch
     * starts here; onActivityResult starts it after return from settings.
     */
    private void initLocation() {
        connected = checkConnection();

        if (connected) {
            gpsTracker = new GPSTracker(getActivity());

            if (gpsTracker.canGetLocation()) {
                try {

                    int permissionCheckCoarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    int permissionCheckFine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                    // checkSelfPermission returns 0 for PERMISSION_GRANTED, so lacking either
                    // permission shows the dialog and uses the default coordinates; the category
                    // fetch below still runs in both cases.
                    if (permissionCheckCoarse != 0 || permissionCheckFine != 0) {
                        alertDialogManager.showMessageDialog(getActivity(), "Unable to determine your location", "Please allow location permission in app settings and restart i-Merchant app.",false);
                        latitude = 3.053396;
                        longitude = 101.638271;
                    } else {
                        latitude = gpsTracker.getLatitude();
                        longitude = gpsTracker.getLongitude();
                    }

                    Log.d("ExploreFragment", "LAT: " + latitude + " LNG: " + longitude);

                    // Stores are not fetched here directly; getcategory starts getstores only
                    // after its own fetch finds a "category" key.
                    new getcategory().execute();
                } catch (NullPointerException e) {

                } catch (NumberFormatException e) {

                }
            } else {
                showGpsDialog();
                latitude = 3.053396;
                longitude = 101.638271;
            }
        } else {
            alertDialogManager.showMessageDialog(getActivity(), getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection),false);
        }
    }

    /**
     * Runs on the getstores background thread. It reads the whole body into one string, picks the
     * response kind by its top-level key, and fills a new list; any failure is kept in
     * errorMessage for getstores to show as a toast rather than thrown.
     */
    private void fetchStores() {
        Storegetset obj;

        String currentKey = "";
        String line;
        String result = "";

        // Filled off the UI thread; getstores.onPostExecute copies it into the shared list.
        ArrayList<Storegetset> stores = new ArrayList<>();
        fetchedStores = stores;
        // Cleared before each store fetch, so the toast after a store load reflects only this
        // fetch and not an earlier category error.
        errorMessage = null;

        try {
            // A fresh list is filled on each fetch and then replaces the whole shared list
            // instead of appending. Paging therefore re-requests the range from fromIndex to the
            // enlarged toIndex, e.g. 0..200 and then 0..205.
            stores.clear();
            URL url = null;
            // Both URLs share lat, long, from and to; a search adds the text URL-encoded as UTF-8,
            // so spaces and symbols survive the query string.
            if (!searchActive) {
                url = new URL(CommonUtilities.merchantBaseUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromIndex + "&to=" + toIndex);
            } else {
                url = new URL(CommonUtilities.merchantBaseUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromIndex + "&to=" + toIndex + "&search=" + URLEncoder.encode(searchText, "UTF-8"));
            }
            Log.d("URL", url + "");

            URLConnection urlConnection = url.openConnection();

            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            Log.d("input", inputStream + "");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            line = bufferedReader.readLine();
            while (line != null) {
                result += line;
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            Log.d("URL", result + "");
            JSONObject responseJson = new JSONObject(result);
            Log.d("URL1", responseJson + "");
            // currentKey ends as the last key the iterator yields, so the branch below is decided
            // by that key; a response whose single top-level key is "Stores" or "id" selects that
            // branch, and any other key leaves the list empty.
            Iterator<String> iter = responseJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                currentKey = key;
                Log.d("currentkey", currentKey + "");
            }


            if (currentKey.equals("Stores")) {
                storeListState = "notnull";

                JSONArray wallcat = responseJson.getJSONArray("Stores");
                Log.d("URL1", wallcat + "");

                // lastStoreId is read from the final array element before the loop. An empty
                // "Stores" array is a search with no match: it returns here with no error and
                // then leaves the store list empty.
                if (wallcat.length() == 0) {
                    return;
                }
                // Read before the loop so paging can compare it with requestedStoreId; e.g. a page
                // ending at store_id "42" twice in a row makes the scroll listener show "End of
                // record" instead of fetching.
                JSONObject objt = wallcat.getJSONObject(wallcat.length() - 1);
                lastStoreId = objt.getString("store_id");

                for (int index = 0; index < wallcat.length(); index++) {
                    JSONObject itemJson = wallcat.getJSONObject(index);
                    obj = new Storegetset();


                    obj.setStoreId(itemJson.getString("store_id"));

                    obj.setStoreLogo(itemJson.getString("storelogo"));
                    obj.setName(itemJson.getString("name"));
                    obj.setAddress(itemJson.getString("address"));
                    obj.setDistance(itemJson.getString("distance"));
                    obj.setLatitude(itemJson.getString("latitude"));
                    obj.setLongitude(itemJson.getString("longitude"));
                    obj.setFeatured(itemJson.getString("featured"));
                    obj.setOverall(itemJson.getString("overall"));
                    obj.setThumbnail(itemJson.getString("thumbnail"));
                    String name = itemJson.getString("store_id");
                    String store = itemJson.getString("name");
                    Log.d("name", name + "");
                    Log.d("name", store + "");
                    stores.add(obj);
                }
            } else if (currentKey.equals("id")) {
                storeListState = "null";
                JSONObject itemJson = responseJson.getJSONObject("id");
                obj = new Storegetset();

                obj.setStoreId(itemJson.getString("id"));

                stores.add(obj);

            }

        } catch (MalformedURLException e) {

            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (JSONException e) {

            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (NullPointerException e) {

            errorMessage = e.getMessage();
        }
    }

    /**
     * Hides the soft keyboard using the token of the activity's root decor view, so it works
     * whichever view currently has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    /**
     * The TabLayout is linked to the pager so its tabs track the carousel page.
     */
    private void setupPager() {
        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getActivity());
        topPager.setAdapter(mCustomPagerAdapter);

        tabLayout.setupWithViewPager(topPager, true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops pending auto-scroll steps while the fragment is not shown; onResume posts them
        // again.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps at most one pending step of this runnable, so a resume
        // does not double the scroll rate.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollHandler.postDelayed(autoScrollRunnable, 6000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_explore, container, false);

        loadingSpinner = (LinearLayout) rootView.findViewById(R.id.progressSpinner);
        storeList = (RecyclerView) rootView.findViewById(R.id.list_detail);
        categoryGrid = (RecyclerView) rootView.findViewById(R.id.grid_detail);
        topImageFrame = (RelativeLayout) rootView.findViewById(R.id.topImageFrame);
        topPager = (ViewPager) rootView.findViewById(R.id.topImagePager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        mainScroll = (NestedScrollView) rootView.findViewById(R.id.main);
        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        locationButton = (ImageButton) rootView.findViewById(R.id.img_location);

        // Nested scrolling is off in both lists so they move with the outer NestedScrollView,
        // whose scroll listener drives paging.
        storeList.setNestedScrollingEnabled(false);
        categoryGrid.setNestedScrollingEnabled(false);
        storeList.setHasFixedSize(true);
        categoryGrid.setHasFixedSize(true);

        // Keeps the keyboard closed when the screen opens even though the search field is present.
        getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        hideKeyboardOnTouch(rootView.findViewById(R.id.main));

        // Fresh static lists each time the view is created; getstores later binds its adapter to
        // the store list made here.
        stores = new ArrayList<>();
        categories = new ArrayList<>();

        // Started before the listeners below are attached, which is possible because the fetch
        // results arrive later on the UI thread through the tasks' onPostExecute.
        initLocation();

        setupPager();


        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty submission turns search off, so the next fetch returns the plain
                    // nearby list.
                    searchText = v.getText().toString();

                    searchActive = !searchText.equals("");
                    hideKeyboard();

                    // Rerunning the location step refreshes coordinates and repeats categories
                    // then stores, with the new search state.
                    initLocation();


                    return true; //consume the event
                }
                return false; // if you want to do something similar for other actions
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the activity's back stack and hides the support action
                // bar.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map screen with the extra "map" set to "yes".
                Intent intent = new Intent(getActivity(), ActivityMap.class);
                intent.putExtra("map", "yes");
                startActivity(intent);
            }
        });
        listLayoutManager = new LinearLayoutManager(getActivity());
        storeList.setLayoutManager(listLayoutManager);
        // One span with horizontal orientation lays the categories out as a single scrolling row.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        categoryGrid.setLayoutManager(gridLayoutManager);


        // Paging trigger; the last child of the scroll view is its content, and the bottom is
        // reached when scrollY is at least content height minus viewport height, e.g. 2000 minus
        // 800 gives 1200.
        mainScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = v.getChildAt(v.getChildCount() - 1);

                if (view != null) {
                    // scrollY > oldScrollY limits the trigger to downward movement, so settling at
                    // the bottom or scrolling back up does not fetch.
                    if (scrollY >= view.getMeasuredHeight() - v.getMeasuredHeight() && scrollY > oldScrollY) {

                        // No new page starts while one is loading, or before any non-empty
                        // "Stores" page has set lastStoreId.
                        if (!loadingMore && lastStoreId != null) {

                            if (!lastStoreId.equals(requestedStoreId)) {
                                requestedStoreId = lastStoreId;

                                progressBar.setVisibility(View.VISIBLE);

                                // Widens the range by pageLimit, e.g. to from 200 to 205, and the
                                // refetch replaces the whole list with that larger range.
                                toIndex += pageLimit;
                                loadingMore = true;
                                new getstores().execute();

                            } else {
                                Toast.makeText(getActivity(), "End of record", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Request code 1 is the one showGpsDialog uses for the location settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {//Did return from gps settings

            try {

                int permissionCheckCoarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                int permissionCheckFine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                if (permissionCheckCoarse != 0 || permissionCheckFine != 0) {
                    alertDialogManager.showMessageDialog(getActivity(), "Unable to determine your location", "Please allow location permission in app settings and restart i-Merchant app.",false);
                    latitude = 3.053396;
                    longitude = 101.638271;
                } else {

                    // gpsTracker was created in initLocation before the GPS dialog could be shown,
                    // and availability is not checked again here.
                    latitude = gpsTracker.getLatitude();
                    longitude = gpsTracker.getLongitude();
                }

                Log.d("ExploreFragment", "LAT: " + latitude + " LNG: " + longitude);

                // Starts the same category-then-stores chain as initLocation once coordinates are
                // settled.
                new getcategory().execute();

            } catch (NullPointerException e) {

            } catch (NumberFormatException e) {

            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    /**
     * Runs on the getcategory background thread, reading the category endpoint the same way as
     * fetchStores and filling a new list only when the last top-level key is "category".
     * errorMessage is not cleared here, so a later fetchStores call replaces any category error.
     */
    public void fetchCategories() {
        Categoriesgetset obj;

        String line;
        String result = "";

        // Filled off the UI thread; getcategory.onPostExecute puts it in place of the shared list.
        ArrayList<Categoriesgetset> categories = new ArrayList<>();
        fetchedCategories = categories;

        try {
            URL url = new URL(CommonUtilities.merchantBaseUrl + "/rest/category.php?action=category");

            Log.d("URL", url + "");

            URLConnection urlConnection = url.openConnection();

            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            Log.d("input", inputStream + "");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            line = bufferedReader.readLine();
            while (line != null) {
                result += line;
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            Log.d("URL", result + "");
            JSONObject responseJson = new JSONObject(result);
            Log.d("URL1", responseJson + "");

            String currentKey = "";
            Iterator<String> iter = responseJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                currentKey = key;
                Log.d("currentkey", currentKey + "");
            }


            if (currentKey.equals("category")) {
                // Only ever set to true, so after one successful load later category tasks go on
                // to fetch stores even if their own fetch found no "category" key.
                categoriesLoaded = true;
                JSONArray wallcat = responseJson.getJSONArray("category");
                for (int index = 0; index < wallcat.length(); index++) {
                    JSONObject itemJson = wallcat.getJSONObject(index);
                    obj = new Categoriesgetset();


                    obj.setName(itemJson.getString("name"));
                    obj.setImage(itemJson.getString("image"));
                    obj.setType(itemJson.getString("type"));
                    obj.setCategoryId(itemJson.getString("category_id"));

                    categories.add(obj);
                }
            }


        } catch (MalformedURLException e) {

            e.printStackTrace();
            errorMessage = e.getMessage();

        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (JSONException e) {

            e.printStackTrace();
            errorMessage = e.getMessage();
        } catch (NullPointerException e) {

            errorMessage = e.getMessage();
        }


    }

    /**
     * Runs fetchCategories in the background and, on the UI thread, publishes the result and
     * decides whether the store load follows.
     */
    public class getcategory extends AsyncTask<Void, Void, Void> {
        private ArrayList<Categoriesgetset> fetched;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            fetchCategories();
            // Copied into the task's own field straight after the fetch so a later task
            // reassigning fetchedCategories cannot change what this task publishes.
            fetched = fetchedCategories;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all UI work when the fragment is no longer attached, since getActivity and the
            // views would not be usable.
            if (isAdded()) {
                // The static reference is replaced rather than filled in place, so the adapter is
                // rebuilt below over the new list on each pass.
                categories = fetched;
                if (categoriesLoaded.equals(true)) {

                    new getstores().execute();


                    categoryAdapter = new AdapterCategoryGrid(getActivity(), categories);
                    categoryGrid.setAdapter(categoryAdapter);

                    // One listener per grid view; it reads the shared list at tap time.
                    if (categoryTouchView != categoryGrid) {
                        categoryTouchView = categoryGrid;
                        categoryGrid.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                                storeList, new RecyclerTouchListener.ClickListener() {
                            @Override
                            public void onClick(View view, final int position) {
                                Categoriesgetset moreinfo = categories.get(position);

                                Intent in = new Intent(getActivity(), ActivityCategoryStore.class);
                                in.putExtra("categorytype", moreinfo.getType());
                                in.putExtra("catname", moreinfo.getName());
                                in.putExtra("catimage", moreinfo.getImage());
                                in.putExtra("catid", moreinfo.getCategoryId());
                                startActivity(in);
                            }

                            @Override
                            public void onLongClick(View view, int position) {
                            }
                        }));
                    }
                } else {
                    // Without a category result no store load runs, so the spinner is hidden here
                    // instead of by getstores.
                    loadingSpinner.setVisibility(View.GONE);
                }
            }

        }

    }

    /**
     * Runs fetchStores in the background and publishes the result; first loads and paging loads
     * differ in which progress view they use and whether the carousel and tap listener are set up.
     */
    public class getstores extends AsyncTask<Void, Void, Void> {
        private ArrayList<Storegetset> fetched;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A first load shows the full-screen spinner; a paging load already showed the small
            // progress bar from the scroll listener.
            if (loadingMore.equals(false)) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }

            // AUTO SCROLL REMOVE HANDLER
            if (autoScrollHandler != null) {
                // Removing pending steps here means the new handler set up in onPostExecute does
                // not run alongside an old one still posted.
                autoScrollHandler.removeCallbacks(autoScrollRunnable);
            }


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            fetchStores();
            // Taken straight after fetchStores so this task publishes its own result even if
            // another fetch reassigns fetchedStores.
            fetched = fetchedStores;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // Clearing and refilling keeps the same list object, so the adapter built over it
                // sees the new rows after notifyDataSetChanged.
                stores.clear();
                stores.addAll(fetched);
                if (loadingMore.equals(true)) {
                    progressBar.setVisibility(View.GONE);
                    loadingMore = false;
                    // A paging response in the "id" form marks that no further results were found.
                    if ("null".equals(storeListState)) {
                        noResults = true;
                    }

                } else {
                    loadingSpinner.setVisibility(View.GONE);
                    // Only a "Stores" response shows the carousel and starts auto-scroll; the "id"
                    // form and failed first loads hide the frame.
                    if ("notnull".equals(storeListState)) {
                        topImageFrame.setVisibility(View.VISIBLE);
                        // Builds a new handler and runnable without posting them; the post further
                        // below begins the six second cycle.
                        startAutoScroll(carouselImages.length);

                        if (firstLoad.equals(true)) {
                            firstLoad = false;
                        }

                        // One listener per list view; it reads the shared list at tap time.
                        if (storeTouchView != storeList) {
                            storeTouchView = storeList;
                            storeList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                                    storeList, new RecyclerTouchListener.ClickListener() {
                                @Override
                                public void onClick(View view, final int position) {
                                    // The position indexes the shared list at tap time, so it
                                    // follows whatever the last load published.
                                    Storegetset moreinfo = stores.get(position);

                                    Intent in = new Intent(getActivity(), ActivityStoreDetails.class);
                                    in.putExtra("storeid", "" + moreinfo.getStoreId());
                                    in.putExtra("name", "" + moreinfo.getName());
                                    in.putExtra("distance", "" + moreinfo.getDistance());
                                    startActivity(in);
                                }

                                @Override
                                public void onLongClick(View view, int position) {
                                }
                            }));
                        }
                    } else {
                        topImageFrame.setVisibility(View.INVISIBLE);
                    }

                }

                // The auto scroll handler only exists once stores have been shown
                if (autoScrollHandler != null) {
                    autoScrollHandler.postDelayed(autoScrollRunnable, 6000);
                }
                // The adapter is set once over the shared static store list and refreshed after every load,
                // including paging and failed loads.
                if (storeAdapter == null || storeList.getAdapter() != storeAdapter) {
                    storeAdapter = new AdapterStoreList(getActivity(), stores);
                    storeList.setAdapter(storeAdapter);
                }
                storeAdapter.notifyDataSetChanged();
                // Any fetch failure, including a category failure that was not cleared by a later
                // store fetch, is shown as a long toast after the list refresh.
                if (errorMessage != null) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    /**
     * Offers the location settings screen. Only the Settings choice leads on, through
     * onActivityResult, to a fetch; Cancel leaves the default coordinates with nothing loaded.
     */
    public void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("GPS is settings");
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // Add the buttons
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog

                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Pages through the bundled carousel images, inflating one page per position and removing it
     * when the pager drops it.
     */
    class CustomPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public CustomPagerAdapter(Context context) {
            this.context = context;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return carouselImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = inflater.inflate(R.layout.image_pager, container, false);


            // The shared pagerImage field is overwritten on every call, so it holds only the most
            // recently inflated page's image.
            pagerImage = (ImageView) itemView.findViewById(R.id.imagePager);
            pagerImage.setImageResource(carouselImages[position]);


            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast assumes the image_pager layout's root is a RelativeLayout, matching
            // isViewFromObject.
            container.removeView((RelativeLayout) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }
    }

    /**
     * Replaces the handler and runnable without posting; callers post the first step, and the
     * runnable then reposts itself every six seconds until removed.
     */
    public void startAutoScroll(final int pageCount) {
        autoScrollHandler = new Handler();
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {


                // Wraps from the last page to the first; with three images the order is 0, 1, 2,
                // 0.
                if (topPager.getCurrentItem() == pageCount - 1) {
                    topPager.setCurrentItem(0);
                } else {
                    topPager.setCurrentItem(topPager.getCurrentItem() + 1, true);
                }
                // Reposting from inside run keeps the cycle going; onPause and
                // getstores.onPreExecute break it by removing this runnable.
                autoScrollHandler.postDelayed(autoScrollRunnable, 6000);

            }
        };

    }


}
