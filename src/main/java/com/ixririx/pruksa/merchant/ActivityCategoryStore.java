/*
 * Shows the stores of one category, passed in through the intent, as fetched from the merchant
 * server near the device's current location and optionally filtered by search text. onCreate reads
 * the extras, fills the header with the category name, colour and image, wires the search box and
 * starts a first fetch. Each fetch checks connectivity and location, then runs getcategorystore,
 * whose background step requestStoresFromServer refills the shared stores list and sets hasStores
 * and errorMessage. Its UI step then shows any error and builds a fresh adapter and tap listener
 * from a copy of that list; tapping a row opens ActivityStoreDetails.
 */
package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.ixririx.pruksa.R;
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

public class ActivityCategoryStore extends AppCompatActivity {

    /**
     * Last colour int resolved by getCategoryColor, which both stores and returns it.
     */
    private Integer colorValue;
    private Boolean isConnected;

    private Toolbar toolbar;

    /**
     * Chooses which URL form requestStoresFromServer builds: the search action sets it to true,
     * and emptying the search box sets it back to false.
     */
    private Boolean isSearching = false;
    private TextView categoryNameView;
    private RecyclerView recyclerView;
    private EditText searchEditText;
    private AdapterCategoryStore storeAdapter;
    private RecyclerView.OnItemTouchListener storeTouchListener;
    private RelativeLayout categoryNameLayout;

    private ImageView categoryImageView;
    private FrameLayout imageCircleFrame;
    private GradientDrawable circleBackground;

    private String categoryType;
    private String categoryName;
    private String categoryImage;
    private String categoryId;
    private GPSTracker gpsTracker;
    double latitude, longitude;
    /**
     * Written on the background thread; onPostExecute builds the list only when it is true, which
     * happens only when the response's last key is "Stores".
     */
    private Boolean hasStores = false;
    private LinearLayout progressSpinner;
    /**
     * Reset to null at the start of each request and set to the exception's message on failure;
     * onPostExecute shows it as a toast when it is non-null.
     */
    private String errorMessage;
    /**
     * Latest text from the search box's watcher, read when the search URL is built.
     */
    private String searchText;

    /**
     * Sent unchanged as the from and to query parameters; nothing in this class changes them.
     */
    int fromIndex = 0;
    int toIndex = 900;

    /**
     * Created in onCreate before the first fetch; each request clears it and refills it on the
     * background thread.
     */
    private ArrayList<Storegetset> stores;
    private ConnectionDetector connectionDetector;
    AlertDialogManager alertDialogManager=new AlertDialogManager();

    /**
     * Maps the category type text to a colour resource by exact, case-sensitive match, so "green"
     * gives R.color.green and any unlisted value gives white. It must not be null, since equals is
     * called on it.
     */
    private int getCategoryColor(String colorValue){

        int flagColor;

        if (colorValue.equals("dark blue")){
            flagColor=R.color.dark_blue;
        }else if(colorValue.equals("green")){
            flagColor=R.color.green;
        }else if(colorValue.equals("orange")){
            flagColor=R.color.orange;
        }else if(colorValue.equals("purple")){
            flagColor=R.color.purple;
        }else if(colorValue.equals("light blue")){
            flagColor=R.color.light_blue;
        }else if(colorValue.equals("red")){
            flagColor=R.color.red;
        }else if(colorValue.equals("brown")){
            flagColor=R.color.brown;
        }else{
            flagColor=R.color.white;
        }
        this.colorValue=getResources().getColor(flagColor);

        return this.colorValue;

    }

    /**
     * Creates a new ConnectionDetector on each call, keeps it in the field and returns its
     * isConnected result.
     */
    private boolean isNetworkAvailable() {
        connectionDetector=new ConnectionDetector(ActivityCategoryStore.this);
        if(connectionDetector.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Entry point for every load: onCreate, the search action and an emptied search box.
     * Connectivity is checked first and location second, and the task starts only when both pass;
     * otherwise the user sees a no-connection dialog or GPSTracker's settings alert, and no
     * request is made.
     */
    private void fetchNearbyStores() {

        isConnected = isNetworkAvailable();

        if (isConnected) {

            gpsTracker = new GPSTracker(ActivityCategoryStore.this);

            if (gpsTracker.canGetLocation()) {
                try {

                    // Coordinates are read once per fetch and kept in fields, which the background
                    // request reads when it builds the URL.
                    latitude = gpsTracker.getLatitude();
                    longitude = gpsTracker.getLongitude();

                    Log.d("Lat/Long", "LAT: " + latitude + " LNG: " + longitude);
                    // A new task instance is needed for each fetch because an AsyncTask can be
                    // executed only once.
                    new ActivityCategoryStore.getcategorystore().execute();

                } catch (NullPointerException e) {

                } catch (NumberFormatException nfe) {

                }

            } else {

                gpsTracker.showSettingsAlert();
            }
        }else{
            alertDialogManager.showMessageDialog(ActivityCategoryStore.this,getString(R.string.lost_connection_to_host),
                    getString(R.string.no_internet_connection),false);
        }

    }


    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
     * worker thread, so the views are touched only in the first and last steps.
     */
    public class getcategorystore extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            requestStoresFromServer();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it; that also happens after a
            // failure, because requestStoresFromServer catches its errors rather than throwing
            // them.
            progressSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            progressSpinner.setVisibility(View.GONE);
            if (errorMessage != null) {
                Toast.makeText(ActivityCategoryStore.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            // When this is false, the RecyclerView keeps whatever adapter and listener it already
            // had.
            if(hasStores.equals(true))
            {
                LinearLayoutManager layoutManager = new LinearLayoutManager(ActivityCategoryStore.this,LinearLayoutManager.VERTICAL,false);
                recyclerView.setLayoutManager(layoutManager);
                // The adapter and the tap listener get a copy, so the next fetch, which clears and
                // fills the shared list on the background thread, leaves the shown list alone.
                final ArrayList<Storegetset> stores = new ArrayList<>(ActivityCategoryStore.this.stores);
                storeAdapter = new AdapterCategoryStore(ActivityCategoryStore.this, stores);

                recyclerView.setAdapter(storeAdapter);

                // The previous listener is removed first; otherwise every earlier listener would
                // also fire on a tap and open details from its own older list.
                if (storeTouchListener != null) {
                    recyclerView.removeOnItemTouchListener(storeTouchListener);
                }
                recyclerView.addOnItemTouchListener(storeTouchListener = new RecyclerTouchListener(ActivityCategoryStore.this, recyclerView, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {

                        // position indexes the same copy the adapter shows, so the tapped row and
                        // the opened store match.
                        final Storegetset storegetset = stores.get(position);
                        Intent i = new Intent(ActivityCategoryStore.this, ActivityStoreDetails.class);
                        i.putExtra("storeid", "" + storegetset.getStoreId());
                        i.putExtra("name", "" + storegetset.getName());
                        startActivity(i);

                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
            }

        }
    }


    /**
     * Runs on the worker thread: it builds the URL, reads the whole body into one string, parses
     * it as a JSON object and fills stores. Malformed URLs and I/O, JSON and null-pointer failures
     * are caught and recorded in errorMessage, so the task always completes normally.
     */
    private void requestStoresFromServer() {

        try {

            URL url;

            // Clearing first makes each response replace the earlier results rather than append to
            // them.
            stores.clear();
            errorMessage = null;

            // The search form adds searchByCategory=true and the search text, URL-encoded as UTF-8
            // so that spaces and ampersands cannot break the query; "tea & cake", for example, is
            // sent as "tea+%26+cake".
            if (isSearching != true) {
                url = new URL(CommonUtilities.merchantBaseUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromIndex + "&to=" + toIndex + "&category_id=" + categoryId);
            } else {
                url = new URL(CommonUtilities.merchantBaseUrl + "/rest/nearbystore.php?lat=" + latitude + "&long=" + longitude + "&from=" + fromIndex + "&to=" + toIndex + "&category_id=" + categoryId + "&searchByCategory=true&search=" + URLEncoder.encode(String.valueOf(searchText), "UTF-8"));
            }

            Log.d("URL", "" + url);

            URLConnection connection = url.openConnection();

            connection.connect();

            InputStream input = connection.getInputStream();

            Log.d("input", "" + input);

            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            // Lines are joined without separators, since readLine drops line terminators and JSON
            // does not need them.
            String temp = "";
            try {
                String inputLine = in.readLine();

                while (inputLine != null) {
                    temp += inputLine;
                    inputLine = in.readLine();
                }
            } finally {
                // Closing in finally releases the reader and its stream even if reading fails
                // partway.
                in.close();
            }
            Log.d("URL", "" + temp);
            JSONObject myobject = new JSONObject(temp);
            Log.d("URL1", "" + myobject);

            // After the loop, currentkey holds only the last key the iterator returned, and the
            // branches below test that key alone. An empty object leaves it as "", so neither
            // branch runs: stores stays empty and hasStores keeps its previous value.
            String currentkey = "";
            Iterator<String> keylist = myobject.keys();
            while (keylist.hasNext()) {
                currentkey = keylist.next();
                Log.d("currentkey", "" + currentkey);
            }

            // Each array element must carry all ten fields read below, the key "ratting" included.
            // A missing one makes getString throw JSONException, which ends the loop with the
            // earlier stores already added and errorMessage set.
            if (currentkey.equals("Stores")) {
                hasStores = true;
                JSONArray jArray = myobject.getJSONArray("Stores");
                Log.d("URL1", "" + jArray);
                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject obj = jArray.getJSONObject(i);

                    Storegetset storegetset = new Storegetset();
                    storegetset.setStoreId(obj.getString("store_id"));
                    storegetset.setStoreLogo(obj.getString("storelogo"));
                    storegetset.setName(obj.getString("name"));
                    storegetset.setAddress(obj.getString("address"));
                    storegetset.setDistance(obj.getString("distance"));
                    storegetset.setLatitude(obj.getString("latitude"));
                    storegetset.setLongitude(obj.getString("longitude"));
                    storegetset.setFeatured(obj.getString("featured"));
                    storegetset.setRating(obj.getString("ratting"));
                    storegetset.setThumbnail(obj.getString("thumbnail"));

                    String storeid = obj.getString("store_id");
                    String storename = obj.getString("name");
                    Log.d("name", "" + storeid);
                    Log.d("name", "" + storename);

                    stores.add(storegetset);
                }

            } else if (currentkey.equals("id")) {
                // With the "id" key, hasStores becomes false, so onPostExecute shows no new list,
                // even though one Storegetset holding only that id is added.
                hasStores = false;
                JSONObject obj = myobject.getJSONObject("id");
                Storegetset storegetset = new Storegetset();
                storegetset.setStoreId(obj.getString("id"));
                stores.add(storegetset);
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
        } catch (NullPointerException npe) {
            // The message may be null, in which case onPostExecute shows no toast.
            errorMessage = npe.getMessage();
        }

    }


    /**
     * getStringExtra returns null for an absent key, so a missing extra leaves its field null.
     * This must run before initViews, which uses the name, type and image.
     */
    private void readIntentExtras() {
        try {
            //Get Extras from intent
            Intent getIntent = getIntent();
            this.categoryType = getIntent.getStringExtra("categorytype");
            this.categoryName = getIntent.getStringExtra("catname");
            this.categoryImage = getIntent.getStringExtra("catimage");
            this.categoryId = getIntent.getStringExtra("catid");
        } catch (NullPointerException npe) {
            Log.e("Err: ", "" + npe.getLocalizedMessage());
        }
    }


    private void initViews(){
        //Fetch views
        categoryImageView=(ImageView)findViewById(R.id.img_categories);
        imageCircleFrame=(FrameLayout)findViewById(R.id.imageCircleFrame);
        // The frame's background must be a GradientDrawable or this cast throws; its colour is
        // then set from the category type.
        circleBackground=(GradientDrawable)imageCircleFrame.getBackground();
        categoryNameView=(TextView)findViewById(R.id.categoryName);
        categoryNameLayout=(RelativeLayout)findViewById(R.id.rel_iconCategoryName);

        //Set title name
        this.categoryNameView.setText(categoryName);
        //Set circle background
        this.circleBackground.setColor(getCategoryColor(categoryType));

        // Built as the base URL, "/", the image_path string and the catimage extra, in that order.
        String imageUrl = CommonUtilities.merchantBaseUrl + "/" + getResources().getString(R.string.image_path) + categoryImage;

        DrawableTypeRequest requestCreator = Glide
                .with(ActivityCategoryStore.this)
                .load(imageUrl);

        // crossFade fades the image in once it has loaded; into then starts the load into the
        // header view.
        requestCreator.crossFade();

        requestCreator.into(categoryImageView);

    }

    /**
     * Walks the view tree recursively. Every view that is not an EditText gets a listener that
     * hides the keyboard and returns false, so the touch still reaches that view's normal
     * handling. Any touch listener set earlier on those views is replaced.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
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
                setupUI(innerView);
            }
        }
    }


    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token is used so the keyboard hides whichever view holds focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the extras are read before initViews uses them, and stores is created
        // before fetchNearbyStores starts a request that clears it.
        setContentView(R.layout.activity_category_store);

        //Initialiaze view
        toolbar = (Toolbar) findViewById(R.id.catToolbar);
        recyclerView = (RecyclerView) findViewById(R.id.list_detail);
        progressSpinner = (LinearLayout) findViewById(R.id.progressSpinner);
        searchEditText = (EditText) toolbar.findViewById(R.id.searchEditText);

        recyclerView.setHasFixedSize(true);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_action_navigation_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FrameLayout svContainer = (FrameLayout) toolbar.findViewById(R.id.searchboxContainer);
        // Both lookups return the same view, so the listeners attached below through this local
        // apply to the field's view as well.
        EditText searchEditText = (EditText) toolbar.findViewById(R.id.searchEditText);
        svContainer.setVisibility(View.VISIBLE);
        searchEditText.setHint("Search Store");

        // Keeps the keyboard closed when the screen opens, even with the search box present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Set up touch listener for non-text box views to hide keyboard.
        setupUI(findViewById(R.id.actCatStrMain));

        //Read intent extras
        readIntentExtras();
        //Init views
        initViews();

        stores = new ArrayList<>();


        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Starts a filtered fetch using the searchText the watcher last stored.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    isSearching = true;
                    hideKeyboard();
                    fetchNearbyStores();
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit stores the text, but only emptying the box triggers a fetch, which
                // returns to the unfiltered list; typed text waits for the search action.
                searchText = s.toString();

                if (searchText.length() == 0) {
                    isSearching = false;
                    hideKeyboard();
                    fetchNearbyStores();
                }
            }
        });

        fetchNearbyStores();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Back navigation
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
