/*
 * Shows one store's details, photos, products and map position, using data fetched from the
 * merchant server, and lets the user call, share, mail, navigate, review and mark the store as a
 * favourite. onCreate binds the views, asks for the map asynchronously and starts location
 * updates, then initData reads the intent extras and, when online, runs getstorefulldetail. That
 * task fills stores on a worker thread, and its onPostExecute fills the views, reads the favourite
 * state and then runs getStoreProducts for the product grid. The store marker waits in
 * pendingStoreMarkerOpt if the map is not ready yet. The latitude and longitude fields are shared
 * between the store coordinates and device location updates.
 */
package com.ixririx.pruksa.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Getsetfav;
import com.ixririx.pruksa.merchant_getset.Productgetset;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the map through OnMapReadyCallback and device fixes through
 * LocationProvider.LocationCallback. Most handlers read stores.get(0), so they depend on the store
 * fetch having produced at least one entry.
 */
public class ActivityListingDetails extends AppCompatActivity implements OnMapReadyCallback, LocationProvider.LocationCallback
{
    /**
     * storeId and branchId come from the intent, and currentDateTime is the request timestamp with
     * its space already encoded for the URL. shareText, imageUrl and shareLink are overwritten
     * each time sharing runs or a pager page loads.
     */
    String openStatus, storeId, currentDateTime, branchId, shareText, imageUrl, shareLink;

    TextView nameText, addressText, phoneText, descriptionText, statusText, businessHoursText;

    ImageView logoImage, pagerImage, productViewerImage;

    public ImageLoader imageLoader;

    /**
     * Filled in populateStoreDetails by splitting the store's images string. CustomPagerAdapter
     * reads its length when the adapter is constructed, so it must be set before setupImagePager
     * runs.
     */
    String[] storeImages = null;

    /**
     * Only index 0 is displayed. fetchStoreDetails clears the list before each request, so a
     * failed fetch leaves it empty or holding only the entries parsed before the failure.
     */
    ArrayList<Storegetset> stores = null;

    ArrayList<Storegetset> nearbyStores;

    /**
     * Appended to by fetchProducts on the worker thread and read on the UI thread only after
     * getStoreProducts.onPostExecute. LazyAdapter holds this same list instance.
     */
    ArrayList<Productgetset> products = null;

    Button backButton, storeFavButton, detailsTabButton, productTabButton, outsideClickButton, favToggleButton;

    /**
     * Value 1 means the product tab is showing and 2 means the details tab is showing. Each tab
     * button acts only when the other value is current.
     */
    int selectedTab = 1;

    /**
     * Filled only in the favourite-removal branch, from the rows of the delete cursor.
     */
    ArrayList<Getsetfav> favourites;

    RelativeLayout detailsContainer;

    RelativeLayout productContainer;

    RelativeLayout imageViewerLayout;

    RelativeLayout imageViewerFrame;

    TableLayout hoursTable;

    /**
     * Both are reassigned on every favourite check or toggle, and each use opens and closes its
     * own database connection.
     */
    DBAdapter dbAdapter;

    SQLiteDatabase database;

    String favName;

    String favAddress;

    String favLogo;

    String productName;

    String productPrice;

    String productQuantity;

    String productImageUrl;

    /**
     * Holds the message of the last exception caught while fetching. getstorefulldetail shows it
     * only when no store was parsed.
     */
    String errorMessage;

    /**
     * Comes from the intent and is copied into every parsed store. The favourite-removal loop can
     * overwrite it with a value read from the database.
     */
    String distance;

    /**
     * Set by the mail button just before it tries the mail client, so shareByEmail finds the
     * recipient already in place if it is used as the fallback.
     */
    String email;

    ConnectionDetector connectionDetector;

    Boolean isConnected;

    AlertDialogManager alertManager = new AlertDialogManager();

    private GoogleMap googleMap;

    CustomMarker storeMarker;

    /**
     * Created lazily by ensureMarkerMap. zoomToBounds reads the coordinates from the keys, not
     * from the map's Marker values.
     */
    private HashMap<CustomMarker, Marker> markers;

    private Iterator<Map.Entry<CustomMarker, Marker>> markerIterator;

    private CameraUpdate cameraUpdate;

    /**
     * Not null only while populateStoreDetails has run and onMapReady has not. onMapReady adds the
     * held marker and then clears the field, so the marker is added once.
     */
    private MarkerOptions pendingStoreMarkerOpt;

    String[] extraValues = null;
    /**
     * Used by the favourite-removal branch, which keeps its delete cursor here rather than in a
     * local variable.
     */
    Cursor cursor = null;

    /**
     * populateStoreDetails sets these from the store coordinates, and onLocationChanged later
     * overwrites them with the device position. The map button and the WhatsApp message use
     * whichever value was written last.
     */
    double latitude, longitude;

    /**
     * Used as the route destination when the location permission is granted in
     * onRequestPermissionsResult.
     */
    public double defaultLatitude = 3.053396;
    public double defaultLongitude = 101.638271;

    GridView productGrid;

    TabLayout tabLayout;

    private LocationProvider locationProvider;

    /**
     * The OK button dismisses whatever dialog this field holds when it is clicked. A second
     * showMessageDialog call replaces the reference before the first dialog is closed.
     */
    private AlertDialog alertDialog;

    /**
     * Builds a non-cancelable dialog from dialog_common, so only its OK button closes it. It is
     * used for fetch errors and favourite add/remove notices.
     */
    private void showMessageDialog(String msg) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        Button btnOK = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) promptsView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptsView.findViewById(R.id.img_icon);

        // The custom rounded backgrounds are applied only on Lollipop and later. Older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If setting the icon or text fails, the exception is logged and the dialog is still
        // shown.
        try
        {
            imgIcon.setImageResource(R.drawable.icn_dashboard_pruksa);
            tvMsg.setText(msg);
        }

        catch (Exception e)
        {
            Log.e("ActivityStoreDetails", "" + e.getMessage());
        }

        // create alert dialog
        alertDialog = alertDialogBuilder.create();
        // The transparent window background lets only the inflated layout's background be seen
        // around the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show it
        alertDialog.show();
        // The listener is attached after show(). It reads the alertDialog field at click time
        // rather than a captured local variable.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Sets the filled heart icon when the favourite table already has a row for this store.
     * Otherwise the button keeps its layout background. A failure in createDataBase becomes an
     * Error, which stops the app instead of being caught.
     */
    private void loadFavouriteStatus()
    {
        final Storegetset store = stores.get(0);

        dbAdapter = new DBAdapter(this);

        try {dbAdapter.createDataBase();}

        catch (IOException e) {throw new Error("Unable TO Create DataBase");}

        dbAdapter.openDataBase();

        database = dbAdapter.getReadableDatabase();

        // This local cursor shadows the field of the same name. The store id is passed as a bound
        // argument rather than concatenated into the SQL.
        Cursor cursor =  database.rawQuery("SELECT * FROM favourite WHERE store_id=?", new String[]{store.getStoreId()});

        if(cursor.getCount() != 0) {favToggleButton.setBackground(getResources().getDrawable(R.drawable.icn_love));}

        cursor.close();
        dbAdapter.close();

    }



    /**
     * Creates a new ConnectionDetector on each call and returns its connectivity result unchanged.
     */
    private boolean checkConnection()
    {
        connectionDetector = new ConnectionDetector(this);

        if(!connectionDetector.isConnected()) return false;

        else return true;
    }

    /**
     * Runs on the getStoreProducts worker thread. It issues a GET for the store's products,
     * concatenates the response lines and parses the "Products" array. Each element must carry
     * name, image, price and quantity strings. A missing key throws JSONException, which ends the
     * loop but keeps the products already added. The exception message is stored in errorMessage.
     */
    private void fetchProducts()
    {
        try {

            // storeId is appended without URL encoding. A null storeId becomes the text "null" in
            // the query.
            URL url = new URL(CommonUtilities.merchantBaseUrl +"/rest/manage_products.php?storeid="+storeId);
            Log.d("URL", ""+url);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            InputStream is = ucon.getInputStream();
            Log.d("input", ""+is);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            // Lines are joined without separators. This is harmless for JSON, because line breaks
            // there are only whitespace between tokens.
            String line = reader.readLine();
            String str = "";
            while (line != null)
            {
                str = str + line;
                line = reader.readLine();
            }

            reader.close();

            Log.d("URLTOTAL", ""+str);

            JSONObject jObject  = new JSONObject(str);
            JSONArray  jArray   = jObject.getJSONArray("Products");

            Log.d("URL1", ""+jArray);
            // The loop appends without clearing, so the list accumulates across calls. Each task
            // run calls this method once.
            for (int i=0; i < jArray.length(); i++)
            {
                JSONObject ob = jArray.getJSONObject(i);

                Productgetset product = new Productgetset();

                product.setName(ob.getString("name"));
                product.setImage(ob.getString("image"));
                product.setPrice(ob.getString("price"));
                product.setQuantity(ob.getString("quantity"));

                products.add(product);
            }
        }

        catch (MalformedURLException e) {e.printStackTrace(); errorMessage = e.getMessage();}

        catch (IOException e) {e.printStackTrace(); errorMessage = e.getMessage();}

        catch (JSONException e) {e.printStackTrace(); errorMessage = e.getMessage();}

        catch (NullPointerException e) {errorMessage = e.getMessage();}
    }

    /**
     * Runs on the getstorefulldetail worker thread. It requests one store's details for storeId,
     * branchId and the current local time, then fills stores with one Storegetset per element of
     * the "Stores" array, including a formatted business-hours text.
     */
    private void fetchStoreDetails()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        // The timestamp goes into the URL unencoded, so the single space between date and time is
        // replaced with %20 by hand.
        currentDateTime = dateFormat.format(calendar.getTime()).replace(" ", "%20");
        Log.d("DB DATE: ", "" + currentDateTime);

        try {

            // Clearing first makes the isEmpty check in onPostExecute reliable when the request
            // fails.
            stores.clear();
            URL url = new URL(CommonUtilities.merchantBaseUrl +"/rest/detail_store.php?store_id="+ storeId + "&branch_id="+ branchId + "&datetime=" + currentDateTime);
            Log.d("URL", ""+url);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            InputStream is = ucon.getInputStream();
            Log.d("input", ""+is);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = reader.readLine();
            String str = "";
            while (line != null)
            {
                str = str + line;
                line = reader.readLine();
            }

            reader.close();

            Log.d("URLTOTAL", ""+str);

            // getString throws JSONException for any missing key. Keys such as "sms no", "ratting"
            // and "categoery_id" must match the server's spelling exactly.
            JSONObject jObject  = new JSONObject(str);
            JSONArray  jArray   = jObject.getJSONArray("Stores");

            Log.d("URL1", ""+jArray);
            for (int i=0; i < jArray.length(); i++)
            {
                JSONObject ob  			= jArray.getJSONObject(i);
                Storegetset stor = new Storegetset();

                stor.setName(ob.getString("name"));
                stor.setType(ob.getString("type"));
                stor.setStoreId(ob.getString("store_id"));
                stor.setAddress(ob.getString("address"));
                stor.setDescription(ob.getString("description"));
                stor.setLatitude(ob.getString("lat"));
                stor.setTotalReview(ob.getString("total_review"));
                stor.setLongitude(ob.getString("long"));
                stor.setRating(ob.getString("ratting"));
                stor.setSmsNo(ob.getString("sms no"));
                stor.setEmail(ob.getString("email"));
                stor.setWebsite(ob.getString("website"));
                stor.setCategoryId(ob.getString("categoery_id"));
                stor.setPhoneNo(ob.getString("phone no"));
                stor.setImages(ob.getString("images"));
                stor.setStoreLogo(ob.getString("storelogo"));
                stor.setFeatured(ob.getString("featured"));
                stor.setThumbnail(ob.getString("thumbnail"));
                stor.setCreatedAt(ob.getString("created_at"));
                stor.setUpdatedAt(ob.getString("updated_at"));
                stor.setDescription(ob.getString("description"));
                stor.setOpenStatus(ob.getString("openstatus"));
                stor.setMorePhoto(ob.getString("morephoto"));

                // Each business-hours entry contributes two lines: the days, then the from-to
                // range. For example, from "09:00:00" to "18:30:00" gives "09:00 AM - 06:30 PM".
                JSONArray jArray2  		= ob.getJSONArray("businesshours");

                String hoursData = "";

                for (int j=0; j < jArray2.length(); j++)
                {
                    JSONObject obj = jArray2.getJSONObject(j);

                    // The parse pattern is 24-hour HH:mm:ss. A value such as "9am" fails to parse
                    // and takes the fallback below.
                    SimpleDateFormat countdownFormatter = new SimpleDateFormat("HH:mm:ss",Locale.ENGLISH);

                    Date simpleTime1 = null;
                    Date simpleTime2 = null;

                    try
                    {
                        simpleTime1 = countdownFormatter.parse(obj.getString("hours_from"));
                        simpleTime2 = countdownFormatter.parse(obj.getString("hours_to"));
                    }

                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // hh with a gives 12-hour output, so 13:05:00 is shown as 01:05 PM.
                    SimpleDateFormat displayFormatter = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);

                    // A time that does not parse is shown as the server sent it.
                    if (simpleTime1 == null || simpleTime2 == null)
                    {
                        hoursData = hoursData + obj.getString("days") + "\n" + obj.getString("hours_from") + " - " + obj.getString("hours_to") + "\n";
                        continue;
                    }

                    String startTime = displayFormatter.format(simpleTime1);
                    String endTime = displayFormatter.format(simpleTime2);

                    hoursData = hoursData + obj.getString("days") + "\n" + startTime + " - " + endTime + "\n";
                }

                // The text ends with a trailing newline after the last range. An empty
                // businesshours array gives an empty string.
                stor.setBusinessHours(hoursData);

                // Every store gets the distance passed in the intent, not one computed here.
                stor.setDistance(distance);
                stores.add(stor);
            }
        }

        catch (MalformedURLException e) {e.printStackTrace(); errorMessage = e.getMessage();}

        catch (IOException e) {e.printStackTrace(); errorMessage = e.getMessage();}

        catch (JSONException e) {e.printStackTrace(); errorMessage = e.getMessage();}

        catch (NullPointerException e) {errorMessage = e.getMessage();}

    }

    /**
     * Reads the extras and creates the lists before starting the fetch task, because the worker
     * thread writes into them. Listeners are wired only when a connection is present. Offline,
     * only the lost-connection dialog appears and the back and tab buttons stay unwired.
     */
    private void initData()
    {
        Intent intent = getIntent();

        try
        {
            storeId  = intent.getStringExtra("storeid");
            branchId  = intent.getStringExtra("branchid");

            // A missing branchid extra becomes "0", so the request URL always carries a branch_id
            // value.
            if(branchId==null)
            {
                branchId = "0";
            }

            distance  = intent.getStringExtra("distance");
            Log.d("STOREID", ""+storeId);
            Log.d("BRANCHID", ""+branchId);
        }
        catch (NullPointerException e)
        {

        }

        stores = new ArrayList<>();
        products = new ArrayList<>();
        nearbyStores = new ArrayList<>();
        favourites = new ArrayList<>();

        imageLoader	= new ImageLoader(this);

        // Connectivity is checked once here. A connection lost later shows up only as a fetch
        // exception.
        isConnected = checkConnection();

        if(isConnected)
        {
            // The task runs asynchronously, so the listeners below are attached before any store
            // data arrives.
            new getstorefulldetail().execute();
            setBackListeners();
            setTabListeners();
        }

        else
        {
            alertManager.showMessageDialog(this, getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fallback used when the direct mail-client intent fails. The "message/rfc822" type limits the
     * chooser to apps that handle e-mail. When no app matches, a toast is shown instead of
     * throwing.
     */
    private void shareByEmail()
    {
        Storegetset distributeData = stores.get(0);

        // email is set by the mail button before this method runs. Called from anywhere else, it
        // may still be null.
        String sendToDistributor = email;
        String playStoreLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        String display = "";

        display += "Hi there, \n\n";

        display += "I found this interesting place via i-Merchants.\n\n\n";

        display += distributeData.getName() + "\n";
        display += distributeData.getAddress() + "\n\n\n\n";

        display += "Download i-Merchants, your neighbourhood directory app: " + playStoreLink;

        String[] to = {sendToDistributor};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this place I found in i-Merchants!");
        emailIntent.putExtra(Intent.EXTRA_TEXT, display);

        try	{startActivity(Intent.createChooser(emailIntent, getString(R.string.email_choose_from_client)));}

        catch (ActivityNotFoundException ex) {Toast.makeText(this, getString(R.string.email_no_client),Toast.LENGTH_LONG).show();}
    }

    /**
     * Clicking the tab that is already selected does nothing. Each branch flips selectedTab, swaps
     * the button colours and toggles the containers; the hours table is visible only with the
     * details tab.
     */
    private void setTabListeners()
    {
        productTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(selectedTab == 2)
                {
                    selectedTab = 1;
                    detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                    productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                    detailsContainer.setVisibility(View.GONE);
                    productContainer.setVisibility(View.VISIBLE);
                    hoursTable.setVisibility(View.GONE);
                }
            }
        });

        detailsTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(selectedTab == 1)
                {
                    selectedTab = 2;

                    productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                    detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                    productContainer.setVisibility(View.GONE);
                    detailsContainer.setVisibility(View.VISIBLE);
                    hoursTable.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Runs on the UI thread after a successful fetch. It fills the pager, logo, texts and map
     * marker from stores.get(0), then attaches the action listeners. Those listeners capture
     * store, so later fetches do not change what they use.
     */
    private void populateStoreDetails()
    {
        final Storegetset store = stores.get(0);

        // For example, a value of ["a.jpg","b.jpg"] splits into ["a.jpg" and "b.jpg"]. The pager
        // strips the brackets and quotes when it builds each URL.
        String[] imageArray = store.getImages().split(",");

        storeImages = imageArray;

        // Must follow the assignment of storeImages, because the adapter reads its length at
        // construction.
        setupImagePager();

        final String imagePath = store.getStoreLogo();
        final String imageUrl = CommonUtilities.merchantBaseUrl + "/uploads/images/store/logo/" + imagePath;
        Log.d("Image Path", ""+imagePath);

        // Glide loads the logo asynchronously with a cross-fade. The request is tied to this
        // activity's lifecycle.
        DrawableTypeRequest request = Glide.with(this).load(imageUrl);
        request.crossFade();
        request.into(logoImage);

        final String name = store.getName();
        final String address = store.getAddress();
        final String phone = store.getPhoneNo();
        final String desc = store.getDescription();
        final String status = store.getOpenStatus();
        final String businessHours = store.getBusinessHours();


        nameText.setText(name);
        addressText.setText(address);
        phoneText.setText(phone);
        // The description goes through CommonConfig.formatText. Every other field is shown as
        // received.
        descriptionText.setText(CommonConfig.formatText(desc));
        statusText.setText(status);
        businessHoursText.setText(businessHours);

        // These stay at 0 when parsing fails, which places the marker at latitude 0, longitude 0.
        double lat = 0;
        double lon = 0;

        try
        {
            // the latitude is only kept when both coordinates parse
            double parsedLat = Double.parseDouble(store.getLatitude());
            lon = Double.parseDouble(store.getLongitude());

            latitude = Double.parseDouble(store.getLatitude());
            longitude = Double.parseDouble(store.getLongitude());
            lat = parsedLat;
        }

        catch(NumberFormatException ex)
        {
        }

        Log.d("latitude: ", lat+"Longitude: "+lon);

        LatLng storePosition = new LatLng(lat, lon);

        // The CustomMarker is the key stored in the markers map. zoomToBounds reads its
        // coordinates.
        storeMarker = new CustomMarker("markerOne", lat, lon);

        MarkerOptions storeMarkerOpt = new MarkerOptions();
        storeMarkerOpt.position(new LatLng(storeMarker.getLatitude(), storeMarker.getLongitude()));
        // defaultMarker takes a hue in degrees from 0 to 360; 330 gives a pink-red pin.
        storeMarkerOpt.icon(BitmapDescriptorFactory.defaultMarker(330.0F));
        // Name and address are joined with no separator.
        storeMarkerOpt.title(store.getName()+store.getAddress());

        // googleMap is assigned in onMapReady, which is asynchronous. This line relies on the map
        // being ready; until it is, the marker waits for onMapReady to add it.
        if (googleMap != null)
        {
            Marker storeMarkerObj = googleMap.addMarker(storeMarkerOpt);
            addMarker(storeMarker, storeMarkerObj);

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(storePosition, 15));
        }

        else
        {
            pendingStoreMarkerOpt = storeMarkerOpt;
        }

        // Hides the product image overlay that the grid item click opens.
        outsideClickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                imageViewerLayout.setVisibility(View.GONE);
                imageViewerFrame.setVisibility(View.GONE);
            }
        });

        // Toggles the favourite row for this store. If no row exists it inserts one and shows the
        // filled heart; otherwise it deletes the row and shows the grey heart. The icon changes
        // before the database write.
        favToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = "";

                dbAdapter = new DBAdapter(ActivityListingDetails.this);

                try {dbAdapter.createDataBase();}

                catch (IOException e)
                {
                    throw new Error("Unable TO Create DataBase");
                }

                dbAdapter.openDataBase();

                database = dbAdapter.getReadableDatabase();

                // database comes from getReadableDatabase here and is replaced with a writable
                // handle in whichever branch runs.
                Cursor favouriteCursor =  database.rawQuery("SELECT * FROM favourite WHERE store_id=?", new String[]{store.getStoreId()});

                Log.d("Table Data: ", " " + favouriteCursor.getCount());

                // The cursor is closed before the insert or delete so it is not left open on the
                // connection.
                if(favouriteCursor.getCount() == 0)
                {
                    favouriteCursor.close();
                    favToggleButton.setBackground(getResources().getDrawable(R.drawable.icn_love));
                    database = dbAdapter.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    Log.d("fav", ""+store.getStoreId());
                    Log.d("fav", ""+store.getAddress());

                    values.put("store_id", store.getStoreId());
                    values.put("name", store.getName());
                    values.put("address", store.getAddress());
                    values.put("store_logo", store.getStoreLogo());
                    values.put("distance", store.getDistance());
                    values.put("store_image", store.getImages());
                    // The columns written here are the ones the removal branch reads back:
                    // store_id, name, address, store_logo and distance. store_image is also
                    // stored.
                    database.insert("favourite", null, values);

                    dbAdapter.close();
                    msg= getResources().getString(R.string.favAdded);
                }

                else
                {
                    favouriteCursor.close();
                    favToggleButton.setBackground(getResources().getDrawable(R.drawable.icn_love_grey));

                    database = dbAdapter.getWritableDatabase();
                    // the delete statement runs once the cursor is stepped by getCount()
                    cursor = database.rawQuery("Delete from favourite where store_id =?;", new String[]{store.getStoreId()});

                    // Any rows the cursor returns are copied into favourites. The storeId,
                    // favName, favAddress, favLogo and distance fields are overwritten with each
                    // row's values.
                    if(cursor.getCount() != 0 && cursor.moveToFirst())
                    {
                        do
                        {
                            Getsetfav favourite = new Getsetfav();

                            storeId  = cursor.getString(cursor.getColumnIndex("store_id"));
                            favName  = cursor.getString(cursor.getColumnIndex("name"));
                            favAddress = cursor.getString(cursor.getColumnIndex("address"));
                            favLogo = cursor.getString(cursor.getColumnIndex("store_logo"));
                            distance = cursor.getString(cursor.getColumnIndex("distance"));

                            favourite.setName(favName);
                            favourite.setAddress(favAddress);
                            favourite.setStoreLogo(favLogo);
                            favourite.setStoreId(storeId);
                            favourite.setDistance(distance);

                            favourites.add(favourite);
                        }while (cursor.moveToNext());
                    }

                    cursor.close();
                    database.close();
                    dbAdapter.close();
                    msg= getResources().getString(R.string.favRemoved);
                }

                // Shows the added or removed message chosen by the branch that ran.
                showMessageDialog(msg);
            }
        });

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        Button phoneButton = (Button)findViewById(R.id.btn_phone);

        phoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String number = "tel:" + store.getPhoneNo();
                Intent dialIntent = new Intent(android.content.Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse(number));
                startActivity(dialIntent);
            }
        });

        // Offers two choices. The positive button opens the generic share chooser, and the
        // negative button sends the message straight to WhatsApp.
        Button shareButton = (Button)findViewById(R.id.btn_share);

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final AlertDialog alertDialog = new AlertDialog.Builder(ActivityListingDetails.this).create();
                alertDialog.setIcon(R.mipmap.ic_launcher1);
                alertDialog.setTitle("i-Merchants");
                alertDialog.setMessage(getString(R.string.sharetitle));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.more), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        try
                        {
                            // Html.fromHtml turns any markup in the name and address into styled
                            // text, and string concatenation reduces it to its plain characters.
                            shareText = Html.fromHtml(store.getName())+"\n"+Html.fromHtml(store.getAddress())+"\n\n\n"+"https://play.google.com/store/apps/details?id=" + getPackageName();
                            shareLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                            String facebookLink = "https://www.facebook.com/sharer/sharer.php?u="+shareLink;

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchants App");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(Intent.createChooser(sendIntent, "Share"));
                        }

                        catch (NullPointerException e)
                        {

                        }
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.whatsapp), new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {

                        try
                        {
                            // saddr is the store position from the server and daddr is the
                            // latitude/longitude fields, which hold the device position once a
                            // location fix has arrived.
                            String geoUri = "http://maps.google.com/maps?saddr=" + store.getLatitude() + "," + store.getLongitude() + "&daddr=" + latitude + "," + longitude;
                            String playStoreLink = "https://play.google.com/store/apps/details?id=" + getPackageName();

                            String display = "";

                            display += "Hi there, \n\n";

                            display += "I found this interesting place via i-Merchants.\n\n\n";

                            display += store.getName() + "\n";
                            display += store.getAddress() + "\n\n";
                            display += "\n" + geoUri + "\n\n";
                            display += "Download i-Merchants, your neighbourhood directory app: " + playStoreLink;

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // setPackage restricts the intent to the WhatsApp package. If that app
                            // is absent, startActivity throws ActivityNotFoundException and the
                            // toast below is shown.
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, display);
                            startActivity(sendIntent);
                            Log.i("Whatsapp ",""+sendIntent);
                        }
                        catch(NullPointerException e)
                        {

                        }
                        catch (ActivityNotFoundException ex)
                        {
                            Toast.makeText(ActivityListingDetails.this, "Whatsapp have not been installed.", Toast.LENGTH_LONG).show();
                        }
                    }

                });
                alertDialog.show();

            }
        });

        // Without the fine-location permission, this requests it with request code 1, and
        // onRequestPermissionsResult opens a route instead. With the permission already held, it
        // opens a geo: URI at the latitude/longitude fields and searches for the store address.
        Button mapButton = (Button)findViewById(R.id.btn_map);

        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d("STORE LATITUDE", ""+latitude);
                Log.d("STORE LONGITUDE", ""+longitude);
                // address is the final local captured from stores.get(0) above, not a field.
                Log.d("STORE NAME", ""+address);

                if (android.support.v4.content.ContextCompat.checkSelfPermission(ActivityListingDetails.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityListingDetails.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                } else {
                    //open location on google map
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:"+latitude+","+longitude+"?q="+Uri.encode(address)));
                    // setClassName pins the intent to one Maps activity, so no chooser is shown.
                    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
            }
        });

        Button webButton = (Button)findViewById(R.id.btn_web);

        webButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The website string is parsed as-is, so it needs its scheme for a browser to
                // handle it.
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(store.getWebsite()));
                startActivity(web);
            }
        });

        // Tries to open the Gmail compose activity directly. Any exception, including the activity
        // being absent, falls back to shareByEmail and its chooser.
        Button mailButton = (Button)findViewById(R.id.btn_mail);

        mailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set first so the fallback in the catch block has the recipient.
                email = store.getEmail();

                try{

                    String playStoreLink = "https://play.google.com/store/apps/details?id=" + getPackageName();

                    String display = "";

                    display += "Hi there, \n\n";

                    display += "I found this interesting place via i-Merchants.\n\n\n";

                    display += store.getName() + "\n";
                    display += store.getAddress() + "\n\n\n\n";

                    display += "Download i-Merchants, your neighbourhood directory app: " + playStoreLink;

                    Intent gmail = new Intent(Intent.ACTION_VIEW);
                    gmail.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");
                    gmail.putExtra(Intent.EXTRA_EMAIL, new String[] { store.getEmail()} );
                    gmail.setData(Uri.parse(store.getEmail()));
                    gmail.putExtra(Intent.EXTRA_SUBJECT, "Check out this place I found in i-Merchants!");
                    gmail.setType("text/plain");
                    gmail.putExtra(Intent.EXTRA_TEXT, display);
                    startActivity(gmail);
                }catch (Exception e) {
                    // fall back to any e-mail client
                    shareByEmail();
                }
            }
        });

        // Passes the store id to ActivityReview under the extra name "id".
        Button reviewButton = (Button)findViewById(R.id.btn_review);

        reviewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), ActivityReview.class);
                intent.putExtra("id", ""+store.getStoreId());
                startActivity(intent);
            }
        });
    }

    /**
     * Also attaches an empty listener to storeFavButton. That button is bound to the same view as
     * favToggleButton, and a view keeps one click listener, so the listener set later in
     * populateStoreDetails replaces this one.
     */
    private void setBackListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish() and then onBackPressed() both close this activity.
                finish();
                onBackPressed();
            }
        });

        storeFavButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The adapter reads stores.get(0) and storeImages when constructed, so this must run after
     * both are set. setupWithViewPager with autoRefresh true keeps the tab indicators in step with
     * the adapter's page count.
     */
    private void setupImagePager()
    {
        CustomPagerAdapter adapter = new CustomPagerAdapter(ActivityListingDetails.this);

        ViewPager pager = (ViewPager) findViewById(R.id.storeImagePager);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager, true);
    }

    /**
     * Views are bound before initData, because initData attaches listeners to them.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_details);

        backButton = (Button)findViewById(R.id.storeDetailsBackBtn);
        storeFavButton = (Button)findViewById(R.id.storeDetailsFavBtn);
        logoImage = (ImageView)findViewById(R.id.storeLogo);
        productGrid = (GridView)findViewById(R.id.grid_view);
        productTabButton = (Button)findViewById(R.id.btnProduct);
        detailsTabButton = (Button)findViewById(R.id.btnDetails);
        detailsContainer = (RelativeLayout)findViewById(R.id.detailsContainer);
        productContainer = (RelativeLayout)findViewById(R.id.productContainer);
        nameText = (TextView)findViewById(R.id.txt_storename);
        addressText = (TextView)findViewById(R.id.txt_storeadd);
        phoneText = (TextView)findViewById(R.id.txt_storephone);
        imageViewerLayout = (RelativeLayout)findViewById(R.id.imageViewerIdentifier);
        imageViewerFrame = (RelativeLayout)findViewById(R.id.imageViewerFrame);
        outsideClickButton = (Button)findViewById(R.id.btnOutsideClick);
        productViewerImage = (ImageView)findViewById(R.id.viewerProductImg);
        // Same view id as storeFavButton, so both fields refer to one button.
        favToggleButton = (Button)findViewById(R.id.storeDetailsFavBtn);
        hoursTable = (TableLayout)findViewById(R.id.tableLayout);
        statusText = (TextView)findViewById(R.id.storeStatus);
        descriptionText = (TextView)findViewById(R.id.txt_description);
        businessHoursText = (TextView)findViewById(R.id.txt_business_hours);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // getMapAsync delivers the map to onMapReady later. The store fetch can finish before or
        // after that, which pendingStoreMarkerOpt covers.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        // The provider reports fixes through onLocationChanged, which overwrites the latitude and
        // longitude fields.
        locationProvider = new LocationProvider(this, this);
        locationProvider.connect();

        initData();
    }

    /**
     * Paired with the connect in onResume, so location updates stop while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationProvider.disconnect();
    }

    /**
     * Request code 1 comes from the map button. When the permission is granted, a route opens from
     * the store coordinates to the default coordinates. When it is denied, nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Read before the switch, so this needs a successfully fetched store even for other
        // request codes.
        final Storegetset store = stores.get(0);

        switch (requestCode) {
            case 1: {

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //open location on google map
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr="+store.getLatitude()+","+store.getLongitude()+"&daddr="+ defaultLatitude +","+ defaultLongitude));
                    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
            } break;
            // Any other request code goes to the superclass handler.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        locationProvider.connect();
    }

    /**
     * Takes a View so it matches a click-handler signature, and delegates to zoomToBounds.
     */
    public void zoomToMarkers(View view)
    {
        int padding = 120;
        zoomToBounds(padding);
    }

    /**
     * Stores the map. If populateStoreDetails ran first, this adds the held marker, zooms to level
     * 15 on it and clears the holder.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (pendingStoreMarkerOpt != null) {
            addMarker(storeMarker, googleMap.addMarker(pendingStoreMarkerOpt));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pendingStoreMarkerOpt.getPosition(), 15));
            pendingStoreMarkerOpt = null;
        }
    }

    /**
     * Creates the marker map on first use, so callers need not initialise it.
     */
    public void addMarker(CustomMarker id, Marker googMarker) {
        ensureMarkerMap();
        markers.put(id, googMarker);
    }

    /**
     * Needs at least one marker added and a ready map: LatLngBounds.Builder.build throws
     * IllegalStateException when no point was included. moveCamera jumps without animation.
     */
    public void zoomToBounds(int padding) {

        markerIterator = markers.entrySet().iterator();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        while (markerIterator.hasNext()) {
            Map.Entry<CustomMarker, Marker> pairs = markerIterator.next();

            CustomMarker marker = pairs.getKey();

            builder.include(new LatLng(marker.getLatitude(), marker.getLongitude()));
        }

        LatLngBounds bounds = builder.build();

        Log.d("bounds", ""+bounds);

        // This overload takes an explicit 200 by 400 pixel area and 17 pixels of padding, so it
        // does not depend on the map view's measured size.
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 200, 400, 17);

        googleMap.moveCamera(cameraUpdate);
    }

    public void ensureMarkerMap() {

        if (markers == null) {
            markers = new HashMap<CustomMarker, Marker>();
        }
    }

    /**
     * Each fix replaces the coordinates used by the map button and the WhatsApp message.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("Activity Store Details", location.toString());

        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Started only after a store is parsed. It fetches products on the worker thread, then builds
     * the grid on the UI thread.
     */
    public class getStoreProducts extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs off the UI thread, so it must not touch views.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            fetchProducts();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // With no products, the screen switches to the details tab and sets selectedTab to 2,
            // the same state the details tab button produces.
            if(products.isEmpty())
            {
                selectedTab = 2;

                productTabButton.setText("Products");
                productTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonNormal));
                detailsTabButton.setBackgroundColor(getResources().getColor(R.color.tabButtonSelected));
                productContainer.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                hoursTable.setVisibility(View.VISIBLE);
            }

            // The adapter receives the products list itself, not a copy.
            LazyAdapter adapter = new LazyAdapter(ActivityListingDetails.this, products);

            adapter.notifyDataSetChanged();
            productGrid.setAdapter(adapter);

            // Fills the overlay with the tapped product's image, name and price, then shows the
            // overlay. outsideClickButton hides it again.
            productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                {

                    TextView viewerProductTitle = (TextView)findViewById(R.id.viewerLblProductName);
                    TextView viewerProductPrice = (TextView)findViewById(R.id.viewerLblProductPrice);

                    // products.get(position) is used because the adapter's getItem returns the
                    // position, not the product.
                    final String priceStr = products.get(position).getPrice();

                    String viewerImageUrl = CommonUtilities.merchantBaseUrl + "/" + getString(R.string.product_path) + products.get(position).getImage();
                    DrawableTypeRequest request = Glide.with(ActivityListingDetails.this).load(viewerImageUrl);
                    request.crossFade();
                    request.into(productViewerImage);

                    viewerProductTitle.setText(products.get(position).getName());

                    // Matches only the exact string "0.00". For example, "0.00" clears the price
                    // label, while "0" would be shown as-is.
                    if(!priceStr.equals("0.00"))
                    {
                        viewerProductPrice.setText(products.get(position).getPrice());

                        String prodQuantity = products.get(position).getQuantity();
                        try
                        {
                            Integer.valueOf(Integer.parseInt(prodQuantity));
                        }

                        catch (NumberFormatException e) {}
                    }

                    else
                    {
                        viewerProductPrice.setText("");
                    }

                    imageViewerLayout.setVisibility(View.VISIBLE);
                    imageViewerFrame.setVisibility(View.VISIBLE);

                }
            });
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    /**
     * Grid adapter for product cells. Each cell shows the image, name, price and a stock status
     * derived from quantity.
     */
    public class LazyAdapter extends BaseAdapter
    {
        private Activity activity;
        private ArrayList<Productgetset> productList;
        private LayoutInflater inflater=null;
        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        private int selectedPosition = -1;

        public LazyAdapter(Activity a, ArrayList<Productgetset> d)
        {
            activity = a;
            productList = d;
            inflater = (LayoutInflater)activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return productList.size();
        }

        /**
         * Returns the position as an Integer, not the product, so callers index the product list
         * themselves.
         */
        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when Android passes one in and inflates cell_storedetail_products
         * otherwise. Every label is set on each call so a reused cell shows none of its previous
         * product.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            if(convertView == null)

                vi = inflater.inflate(R.layout.cell_storedetail_products, null);
            try {

                ImageView img = (ImageView)vi.findViewById(R.id.productImg);
                TextView lblTitle = (TextView)vi.findViewById(R.id.lblProductName);
                TextView lblPrice = (TextView)vi.findViewById(R.id.lblProductPrice);
                TextView lblStatus = (TextView)vi.findViewById(R.id.lblProductStat);

                // productImageUrl and the productQuantity, productPrice and productName fields are
                // activity-wide and overwritten for each cell drawn.
                productImageUrl = CommonUtilities.merchantBaseUrl + "/" + getString(R.string.product_path) + productList.get(position).getImage();
                DrawableTypeRequest request = Glide.with(ActivityListingDetails.this).load(productImageUrl);
                request.crossFade();
                request.into(img);

                productQuantity = productList.get(position).getQuantity();
                productPrice = productList.get(position).getPrice();
                productName = productList.get(position).getName();

                // The quantity is parsed before any label is set. A non-integer quantity is caught
                // here and leaves the stock status blank.
                Integer quantity = null;
                try {quantity = Integer.parseInt(productQuantity);}
                catch (NumberFormatException e) {}

                lblTitle.setText(productName);

                // A price of exactly "0.00" blanks both price and status. Any other price is
                // prefixed with "RM ".
                if(!productPrice.equals("0.00"))
                {
                    lblPrice.setText("RM " + productPrice);

                    if(quantity == null)
                    {
                        lblStatus.setText("");
                    }

                    else
                    {
                        // For example, quantity "3" gives "Available", while "0" or a negative
                        // number gives "Out of Stock".
                        if(quantity > 0)
                        {
                            lblStatus.setText("Available");
                        }

                        else
                        {
                            lblStatus.setText("Out of Stock");
                        }
                    }
                }

                else
                {
                    lblPrice.setText("");
                    lblStatus.setText("");
                }
            }

            catch (NullPointerException e) {}

            catch (NumberFormatException e) {}

            // A NullPointerException while filling the cell still returns the view, with whatever
            // labels were already set.
            return vi;
        }
    }

    // ============ AsyncTask start ============
    public class getstorefulldetail extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs on the worker thread and fills stores and, on failure, errorMessage.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            fetchStoreDetails();

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so it can safely touch views.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // With no store, the fetch error, if any, is shown and nothing else is populated.
            if(stores.isEmpty())
            {
                if(errorMessage != null) showMessageDialog(errorMessage);
                return;
            }

            // openStatus is taken from the first store, the same entry every other method
            // displays.
            openStatus = stores.get(0).getOpenStatus();

            // Sets up the pager, texts, marker and listeners before the favourite icon is read.
            populateStoreDetails();

            loadFavouriteStatus();

            productTabButton.setText("Products");

            // The product fetch starts only after a store was parsed, so a failed store fetch
            // leaves the product grid without an adapter.
            new getStoreProducts().execute();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
    // ============ AsyncTask end ============

    // ============ Custom Adapter Start ============
    class CustomPagerAdapter extends PagerAdapter
    {
        /**
         * These field initialisers run when the adapter is constructed and read stores.get(0) and
         * storeImages.length at that moment.
         */
        Context context;
        LayoutInflater inflater;
        final Storegetset store = stores.get(0);
        /**
         * When featured is "true", one extra page is added. For example, three image entries give
         * four pages: page 0 is the thumbnail and pages 1 to 3 show storeImages[0] to
         * storeImages[2].
         */
        int pageCount = storeImages.length;

        public CustomPagerAdapter(Context context)
        {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only the exact string "true" counts as featured.
            if(store.getFeatured().equals("true"))
            {
                pageCount = pageCount+1;
            }
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        /**
         * instantiateItem returns the inflated view as the page key, so the key is compared with
         * the view by identity.
         */
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == ((RelativeLayout) object);
        }

        /**
         * Position 0 always loads the thumbnail. A later position p loads storeImages[p-1] from
         * the morephoto folder.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = inflater.inflate(R.layout.image_pager, container, false);

            try
            {
                pagerImage = (ImageView) view.findViewById(R.id.imagePager);

                // pagerImage and imageUrl are activity fields, so they hold the values of the most
                // recently instantiated page.
                if(position == 0)
                {
                    imageUrl = CommonUtilities.merchantBaseUrl + "/" + "uploads/images/store/" + store.getThumbnail();
                }

                else
                {
                    // Removes the brackets and quotes left over from splitting the list on commas.
                    // For example, ["a.jpg" becomes a.jpg.
                    imageUrl = CommonUtilities.merchantBaseUrl + "/" + "uploads/images/store/morephoto/" + storeImages[position-1].replace("[", "").replace("]", "").replace("\"", "");
                }

                DrawableTypeRequest request = Glide.with(ActivityListingDetails.this).load(imageUrl);
                request.crossFade();
                request.centerCrop();
                request.into(pagerImage);

                // addView sits inside the try block. If a NullPointerException occurs earlier, the
                // page view is returned without being added to the container.
                container.addView(view);
            }

            catch (NullPointerException e) {}

            return view;
        }

        /**
         * Removes the view returned by instantiateItem. The cast assumes image_pager's root is a
         * RelativeLayout.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((RelativeLayout) object);
        }
    }
    // ============ Custom Adapter End ============
}
