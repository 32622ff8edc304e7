/*
 * Shows one store's details, map position, favourite state and its products or, for a mall, its
 * member stores, all fetched from the server. onCreate binds the views, asks for the map
 * asynchronously, connects the location provider and then calls loadIntentData. If the device is
 * online, loadIntentData starts getstorefulldetail. That task's onPostExecute fills the views,
 * places the marker and sets the favourite icon from the local "favourite" table, then starts
 * getStoreListings or getStoreProducts to fill the grid. Most of this work reads storeList entry 0
 * and the view fields bound in onCreate. The map callback and the details request can finish in
 * either order, so both paths add the marker.
 */
package com.ixririx.pruksa.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Getsetfav;
import com.ixririx.pruksa.merchant_getset.Productgetset;
import com.ixririx.pruksa.merchant_getset.Storegetset;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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

public class ActivityStoreDetails extends AppCompatActivity implements OnMapReadyCallback, LocationProvider.LocationCallback {

    /**
     * Comes from the "storeid" extra and goes into the details and products request URLs.
     */
    String storeId = null;
    String categoryId = null;
    String storeType = null;
    String storeName = null;
    String storeEmail = null;
    String contactName = null;
    String featuredFlag = null;
    /**
     * Comes from the "branchid" extra and is replaced by "0" when that extra is missing, so the
     * details URL always carries a branch_id value.
     */
    String branchId = null;
    /**
     * Comes from the "distance" extra. fetchStoreDetails copies it into each parsed store, and
     * from there it is saved with a favourite.
     */
    String distance;
    /**
     * The store's "images" string split on commas. CustomPagerAdapter reads its length when it is
     * constructed, so this must be assigned before setupImagePager runs.
     */
    String[] morePhotos = null;
    int defaultTab = 0;
    /**
     * 1 means the products/stores grid is showing and 2 means the details panel is showing. Each
     * tab handler acts only when the other tab is current.
     */
    int currentTab = 1;
    String[] photoUrls = null;
    Button productTabButton, detailsTabButton, backButton, favouriteButton;
    Button outsideClickButton;
    GridView gridView;
    private GoogleMap googleMap;
    /**
     * Created lazily by initMarkerMap. It pairs each CustomMarker with the map marker added for
     * it, and zoomToBounds reads the keys' coordinates.
     */
    private HashMap<CustomMarker, com.google.android.gms.maps.model.Marker> markerMap;
    private com.google.android.gms.maps.CameraUpdate cameraUpdate;
    private Iterator<Map.Entry<CustomMarker, com.google.android.gms.maps.model.Marker>> markerIterator;
    DBAdapter dbAdapter;
    SQLiteDatabase database;
    /**
     * Holds the cursor from the favourite delete statement until the toggle handler closes it.
     */
    Cursor cursor = null;
    RelativeLayout detailsContainer, productContainer, imageViewerLayout, imageViewerFrame;
    /**
     * productPrice, productQuantity, productImageUrl and productName are rewritten by
     * LazyAdapter.getView on every row bind, so they hold the values of the last row bound.
     */
    String productPrice = null;
    String productQuantity = null;
    String productImageUrl = null;
    String productName = null;
    /**
     * The dialog most recently shown by showDialog. Its OK handler dismisses whatever dialog this
     * field points to at the moment of the click.
     */
    private AlertDialog alertDialog;
    private LocationProvider locationProvider;
    AlertDialogManager alertDialogManager = new AlertDialogManager();
    ImageView logoImageView, productViewImageView;
    TextView nameText, addressText, phoneText, descriptionText, businessHoursText;
    String favStoreName = null;
    String favStoreAddress = null;
    String favStoreLogo = null;
    /**
     * latitude and longitude are written from the store coordinates in populateStoreDetails and
     * from the device position in onLocationChanged, so they hold whichever of the two was written
     * last.
     */
    double latitude;
    double longitude;
    /**
     * Null until the first location callback. While it is null, the directions link sends an empty
     * origin.
     */
    Location lastLocation;
    /**
     * Null until populateStoreDetails builds it. onMapReady uses it to tell whether the store
     * details have already arrived.
     */
    CustomMarker marker;
    TabLayout tabLayout;
    ConnectionDetector connectionDetector;
    Boolean isConnected;
    /**
     * storeList holds the entries parsed from the details response, and only index 0 is ever read.
     * storeListings holds a mall's member stores for the grid.
     */
    ArrayList<Storegetset> storeList, storeListings;
    ArrayList<Productgetset> productList;
    ArrayList<Getsetfav> favouriteList;
    TableLayout tableLayout;
    TextView statusText;
    /**
     * fetchStoreListings, fetchProducts and fetchStoreDetails set errorMessage to the caught
     * exception's message when they fail. A fetch that succeeds returns before reaching that
     * assignment.
     */
    String currentDateTime, errorMessage;
    /**
     * Set to the store's own id when its type is "mall", and used as the iMallId parameter of the
     * listing request.
     */
    String mallId = null;
    String shareText = null;
    String shareLink = null;
    String emailAddress = null;

    /**
     * Reassigned on every CustomPagerAdapter.instantiateItem call. A ViewPager also builds
     * neighbouring pages, so this need not be the page on screen; the share handler reads it.
     */
    ImageView pagerImageView;

    /**
     * Scratch value for the pager's image URL, rebuilt on each instantiateItem call.
     */
    String imageUrl;
    /**
     * Scratch value for CustomAdapter's thumbnail URL, rebuilt on each row bind.
     */
    String storeImageUrl;


    private ImageLoader imageLoader;

    /**
     * Shows a message in the dialog_common layout. The dialog is not cancelable, so only its OK
     * button closes it. A failure while setting the icon or the text is logged, and the dialog is
     * still shown.
     */
    private void showDialog(String message) {
        View inflate = LayoutInflater.from(ActivityStoreDetails.this).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStoreDetails.this);
        builder.setView(inflate);
        builder.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) inflate.findViewById(R.id.layout_root);
        Button btn_ok = (Button) inflate.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) inflate.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) inflate.findViewById(R.id.img_icon);

        // The rounded background drawables are applied only from API 21 on. Older versions keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.icn_dashboard_pruksa);
            tv_msg.setText(message);
        } catch (Exception e) {
            Log.e(ActivityStoreDetails.class.getSimpleName(), "" + e.getMessage());
        }

        AlertDialog dialog = builder.create();
        alertDialog = dialog;
        Window window = dialog.getWindow();
        // A transparent window background means the visible edges come from the layout's
        // background rather than the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Shows the filled heart when the favourite table already has a row for this store. When there
     * is no row, the button keeps its layout background. Requires storeList to be non-empty, which
     * getstorefulldetail checks before calling this. A failure to create the database is raised as
     * an Error.
     */
    private void updateFavouriteIcon() {
        final Storegetset store = storeList.get(0);
        dbAdapter = new DBAdapter(this);
        try {
            dbAdapter.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable TO Create DataBase");
        }

        dbAdapter.openDataBase();
        database = dbAdapter.getReadableDatabase();

        // A count other than zero means at least one favourite row exists for this store id.
        if (database.rawQuery(
                "SELECT * FROM favourite WHERE store_id=?", new String[]{store.getStoreId()}).getCount() != 0) {
            favouriteButton.setBackground(getResources().getDrawable(R.drawable.icn_love));
        }

    }

    /**
     * Builds a new ConnectionDetector on each call and returns its isConnected result.
     */
    private boolean checkConnection() {
        connectionDetector = new ConnectionDetector(this);
        if (!connectionDetector.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs on getStoreListings' background thread. It downloads the mall's listing and appends one
     * entry to storeListings for each element of the "data" array, taking store_name, thumb_img,
     * store_id and branch_id. The list is not cleared first, so a repeat call appends duplicates.
     * A missing key stops parsing at that element; entries already added stay in the list and the
     * message goes to errorMessage.
     */
    private void fetchStoreListings() {
        String errMsg = "";
        try {
            URL url = new URL(CommonUtilities.SERVER_URL + "/rest/detail_store.php?action=getStoreListing&&iMallId=" + mallId);
            Log.d("URL", "" + url);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Log.d("input", "" + input);
            BufferedReader read = new BufferedReader(new InputStreamReader(input));
            String totalData = "";
            try {
                String line = read.readLine();
                // Lines are joined with no separator. The whole body is parsed as a single JSON
                // object afterwards.
                while (line != null) {
                    totalData = totalData + line;
                    line = read.readLine();
                }
            } finally {
                read.close();
            }
            Log.d("URLTOTAL", "" + totalData);
            JSONObject jsonObj = new JSONObject(totalData);
            JSONArray data = jsonObj.getJSONArray("data");
            Log.d("URL1", "" + data);
            for (int i = 0; i < data.length(); i++) {
                JSONObject itemJson = data.getJSONObject(i);
                Storegetset storedetail = new Storegetset();
                storedetail.setName(itemJson.getString("store_name"));
                storedetail.setThumbnail(itemJson.getString("thumb_img"));
                storedetail.setStoreId(itemJson.getString("store_id"));
                storedetail.setBranchId(itemJson.getString("branch_id"));
                storeListings.add(storedetail);
            }
            // Returning here on success keeps errorMessage as it was.
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (NullPointerException e) {
            // A NullPointerException also ends the fetch. Its message, which can be null, is what
            // ends up in errorMessage.
            errMsg = e.getMessage();
        }
        errorMessage = errMsg;
    }

    /**
     * Runs on getStoreProducts' background thread. It fetches the products for storeId and appends
     * one entry to productList for each element of the "Products" array, keeping name, image,
     * price and quantity as strings. Failures follow the same pattern as fetchStoreListings:
     * parsing stops, earlier entries stay, and the message lands in errorMessage.
     */
    private void fetchProducts() {
        String errMsg = "";
        try {
            URL url = new URL(CommonUtilities.SERVER_URL + "/rest/manage_products.php?storeid=" + storeId);
            Log.d("URL", "" + url);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Log.d("input", "" + input);
            BufferedReader read = new BufferedReader(new InputStreamReader(input));
            String totalData = "";
            try {
                String line = read.readLine();
                while (line != null) {
                    totalData = totalData + line;
                    line = read.readLine();
                }
            } finally {
                read.close();
            }
            Log.d("URLTOTAL", "" + totalData);
            JSONObject jsonObj = new JSONObject(totalData);
            JSONArray data = jsonObj.getJSONArray("Products");
            Log.d("URL1", "" + data);
            for (int i = 0; i < data.length(); i++) {
                JSONObject itemJson = data.getJSONObject(i);
                Productgetset productdetail = new Productgetset();
                productdetail.setName(itemJson.getString("name"));
                productdetail.setImage(itemJson.getString("image"));
                productdetail.setPrice(itemJson.getString("price"));
                productdetail.setQuantity(itemJson.getString("quantity"));
                productList.add(productdetail);
            }
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (NullPointerException e) {
            errMsg = e.getMessage();
        }
        errorMessage = errMsg;
    }

    /**
     * Runs on getstorefulldetail's background thread. It requests the store for storeId and
     * branchId together with the device's current local time, then rebuilds storeList from the
     * "Stores" array. For example, storeId "5" with branchId "0" requests
     * "/rest/detail_store.php?store_id=5&branch_id=0&datetime=" followed by the formatted time.
     * Each store is added only after all of its keys and its business hours have been read. A
     * missing key ends the loop and keeps the stores already added.
     */
    private void fetchStoreDetails() {
        String errMsg = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dftemp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        currentDateTime = dftemp.format(calendar.getTime());
        // spaces are URL-encoded for the request
        currentDateTime = currentDateTime.replace(" ", "%20");
        Log.d("DB DATE: ", "" + currentDateTime);
        try {
            // Clearing first means a repeated fetch replaces the list instead of growing it, so
            // index 0 is always the newest first store.
            storeList.clear();
            URL url = new URL(CommonUtilities.SERVER_URL + "/rest/detail_store.php?store_id=" + storeId + "&branch_id=" + branchId + "&datetime=" + currentDateTime);
            Log.d("URL", "" + url);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Log.d("input", "" + input);
            BufferedReader read = new BufferedReader(new InputStreamReader(input));
            String totalData = "";
            try {
                String line = read.readLine();
                while (line != null) {
                    totalData = totalData + line;
                    line = read.readLine();
                }
            } finally {
                read.close();
            }
            Log.d("URLTOTAL", "" + totalData);
            JSONObject jsonObj = new JSONObject(totalData);
            JSONArray data = jsonObj.getJSONArray("Stores");
            Log.d("URL1", "" + data);
            for (int i = 0; i < data.length(); i++) {
                JSONObject itemJson = data.getJSONObject(i);
                Storegetset storedetail = new Storegetset();
                storedetail.setName(itemJson.getString("name"));
                storedetail.setType(itemJson.getString("type"));
                storedetail.setStoreId(itemJson.getString("store_id"));
                storedetail.setAddress(itemJson.getString("address"));
                storedetail.setDescription(itemJson.getString("description"));
                storedetail.setLatitude(itemJson.getString("lat"));
                storedetail.setTotalReview(itemJson.getString("total_review"));
                storedetail.setLongitude(itemJson.getString("long"));
                storedetail.setRating(itemJson.getString("ratting"));
                storedetail.setSmsNo(itemJson.getString("sms no"));
                storedetail.setEmail(itemJson.getString("email"));
                storedetail.setWebsite(itemJson.getString("website"));
                storedetail.setCategoryId(itemJson.getString("categoery_id"));
                storedetail.setPhoneNo(itemJson.getString("phone no"));
                storedetail.setImages(itemJson.getString("images"));
                storedetail.setStoreLogo(itemJson.getString("storelogo"));
                Log.d("tempimage", "" + itemJson.getString("images"));
                storedetail.setFeatured(itemJson.getString("featured"));
                storedetail.setThumbnail(itemJson.getString("thumbnail"));
                storedetail.setCreatedAt(itemJson.getString("created_at"));
                storedetail.setUpdatedAt(itemJson.getString("updated_at"));
                storedetail.setOpenStatus(itemJson.getString("openstatus"));
                storedetail.setMorePhoto(itemJson.getString("morephoto"));
                storedetail.setIsVerified(itemJson.getString("is_verified"));
                JSONArray hoursArray = itemJson.getJSONArray("businesshours");
                // one "day\nfrom - to" entry per business-hours record
                String hours = "";
                for (int j = 0; j < hoursArray.length(); j++) {
                    JSONObject hoursJson = hoursArray.getJSONObject(j);
                    Date displayStartTime = null;
                    Date displayEndTime = null;
                    // The 24-hour times from the server are parsed here and re-formatted below as
                    // 12-hour times with AM/PM. For example, "13:05:00" becomes "01:05 PM".
                    SimpleDateFormat spf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                    try {
                        displayStartTime = spf.parse(hoursJson.getString("hours_from"));
                        displayEndTime = spf.parse(hoursJson.getString("hours_to"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    spf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    String newStartTime = spf.format(displayStartTime);
                    String newEndTime = spf.format(displayEndTime);
                    // With days "Mon", hours_from "09:00:00" and hours_to "17:30:00", this adds
                    // "Mon\n09:00 AM - 05:30 PM". Without the newline added first, a
                    // second record starts right after the first end time.
                    if (j > 0) hours = hours + "\n";
                    hours = hours + hoursJson.getString("days") + "\n" + newStartTime + " - " + newEndTime;
                }
                storedetail.setBusinessHours(hours);
                // Every parsed store gets the distance passed in by the launching screen. The
                // server response supplies no distance.
                storedetail.setDistance(distance);
                storeList.add(storedetail);
            }
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        } catch (NullPointerException e) {
            errMsg = e.getMessage();
        }
        errorMessage = errMsg;
    }

    /**
     * Reads the store and branch ids from the extras and creates the lists, which must exist
     * before any fetch appends to them. If there are no extras, the caught NullPointerException
     * leaves storeId null and branchId null. When the device is offline, only the lost-connection
     * dialog is shown: no request is made and the back and tab buttons get no handlers.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        try {
            storeId = bundle.getString("storeid");
            branchId = bundle.getString("branchid");
            if (branchId == null) {
                branchId = "0";
            }
            distance = intent.getStringExtra("distance");
            Log.d("STOREID", "" + storeId);
            Log.d("BRANCHID", "" + branchId);
        } catch (NullPointerException e) {
        }

        storeList = new ArrayList<Storegetset>();
        productList = new ArrayList<Productgetset>();
        storeListings = new ArrayList<Storegetset>();
        favouriteList = new ArrayList<Getsetfav>();
        imageLoader = new ImageLoader(this);

        isConnected = checkConnection();
        if (isConnected) {
            // Starts the chain. The details task later starts either the listing task or the
            // products task.
            new getstorefulldetail().execute();
            setupBackButton();
            setupTabButtons();
        } else {
            /***************************************** Connection Error ****************************************/
            alertDialogManager.showMessageDialog(ActivityStoreDetails.this, getString(R.string.lost_connection_to_host), getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fallback mail path used when the Gmail compose screen cannot be opened. It sends to
     * emailAddress, which the mail button handler sets first, and offers a chooser of mail apps.
     * If no app can handle it, a toast is shown instead.
     */
    private void sendEmail() {
        String emailAddressArray[] = new String[]{emailAddress};
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822"); // type of email
        email.putExtra(Intent.EXTRA_EMAIL, emailAddressArray); // "to:" recipients
        email.putExtra(Intent.EXTRA_SUBJECT, "i-Merchant"); // subject of email
        try {
            startActivity(Intent.createChooser(email, getString(R.string.email_choose_from_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.email_no_client), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches between the grid panel and the details panel and recolours the two buttons to
     * match. tableLayout is shown only with the details panel. A click on the tab that is already
     * current does nothing.
     */
    private void setupTabButtons() {
        productTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (currentTab == 2) {
                    currentTab = 1;
                    detailsTabButton.setBackgroundColor(getResources().getColor(
                            R.color.tabButtonNormal));
                    productTabButton.setBackgroundColor(getResources().getColor(
                            R.color.tabButtonSelected));
                    detailsContainer.setVisibility(View.GONE);
                    productContainer.setVisibility(View.VISIBLE);

                    tableLayout.setVisibility(View.GONE);
                }
            }
        });

        detailsTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (currentTab == 1) {
                    currentTab = 2;
                    productTabButton.setBackgroundColor(getResources().getColor(
                            R.color.tabButtonNormal));
                    detailsTabButton.setBackgroundColor(getResources().getColor(
                            R.color.tabButtonSelected));
                    productContainer.setVisibility(View.GONE);
                    detailsContainer.setVisibility(View.VISIBLE);
                    tableLayout.setVisibility(View.VISIBLE);


                }
            }
        });
    }

    /**
     * Fills the details panel from storeList entry 0, loads the logo, places the map marker and
     * wires every action on the screen. The images string is split before setupImagePager because
     * the pager adapter reads morePhotos and storeList entry 0 when it is built. Every listener
     * here captures the same store object, so later clicks use these details even if storeList
     * changes.
     */
    private void populateStoreDetails() {
        final Storegetset store = storeList.get(0);
        morePhotos = store.getImages().split(",");
        setupImagePager();
        /** Logo Image  */
        String logoImage = store.getStoreLogo();
        // The server returns only the logo file name; the full URL is built from the server root
        // and the logo folder.
        String logoImageFullPath = CommonUtilities.SERVER_URL+ "/uploads/images/store/logo/"+logoImage;
        Log.d("Image Path", ""+logoImage);
        DrawableTypeRequest logoRequest = Glide.with(this).load(logoImageFullPath);
        logoRequest.crossFade();
        logoRequest.into(logoImageView);
        String contactNumber = null;
        String description = null;
        /** Set store details to text views */
        storeName = store.getName();
        String storeAddress = store.getAddress();
        contactNumber = store.getPhoneNo();
        description = store.getDescription();
        String storeStatus = store.getOpenStatus();
        final String businessHours = store.getBusinessHours();
        Log.d("ActivityStoreDetails", "phone: " + contactNumber);
        nameText.setText(storeName);
        addressText.setText(storeAddress);
        phoneText.setText(contactNumber);
        // The description goes through CommonConfig.formatText before display, while the other
        // fields are shown as received.
        descriptionText.setText(CommonConfig.formatText(description));
        statusText.setText(storeStatus);
        businessHoursText.setText(businessHours);
        // storeLongitude holds the longitude and storeLatitude the latitude. Any parse failure leaves the marker and camera
        // at 0,0 and skips updating the latitude and longitude fields, which the directions link
        // ignores.
        double storeLongitude=0;
        double storeLatitude=0;
        try {
            storeLongitude=Double.parseDouble(store.getLongitude());
            storeLatitude=Double.parseDouble(store.getLatitude());
            Log.d("latitude: ",storeLatitude+"Longitude: "+storeLongitude);
            latitude = Double.parseDouble(store.getLatitude());
            longitude = Double.parseDouble(store.getLongitude());

        }
        catch (NumberFormatException e){
            storeLongitude=0;
        }
        Log.d("latitude: ",storeLatitude+"Longitude: "+storeLongitude);
        LatLng latlng = new LatLng(storeLatitude,storeLongitude);


/*************************************** Map Implementation *******************************************************/
        marker = new CustomMarker("markerOne", storeLatitude, storeLongitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(marker.getLatitude(), marker.getLongitude()));
        // defaultMarker takes a hue in degrees on the 0 to 360 colour wheel. 330 selects a
        // pink-red pin.
        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(330.0F));
        // The title is the store name followed directly by its address, with no separator between
        // them.
        markerOptions.title(store.getName() + store.getAddress());
        // When the map is not ready yet, this block is skipped and onMapReady adds the same marker
        // later.
        if (googleMap != null) {
            com.google.android.gms.maps.model.Marker mark = googleMap.addMarker(markerOptions);
            addMarker(marker, mark);
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latlng, 15.0f));
        }
/***************************************** Pop Up Window ********************************************************/
        outsideClickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewerLayout.setVisibility(View.GONE);
                imageViewerFrame.setVisibility(View.GONE);
            }
        });
/***************************************** Favourite Button Implementation ********************************************************/
        favouriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dbAdapter = new DBAdapter(ActivityStoreDetails.this);

                try {
                    dbAdapter.createDataBase();
                } catch (IOException e) {
                    throw new Error("Unable TO Create DataBase");
                }

                dbAdapter.openDataBase();
                database = dbAdapter.getReadableDatabase();

                Cursor result = database.rawQuery(
                        "SELECT * FROM favourite WHERE store_id=?", new String[]{store.getStoreId()});
                Log.d("Table Data: ", " " + result.getCount());

                // The query cursor is closed in both branches before the database is reopened as
                // writable.
                if (result.getCount() != 0) {
                    result.close();
                    favouriteButton.setBackground(getResources().getDrawable(R.drawable.icn_love_grey));
                    database = dbAdapter.getWritableDatabase();
                    // SQLite's rawQuery prepares its statement without running it. The getCount
                    // call below steps the statement, and that is what carries out the delete.
                    cursor = database.rawQuery(
                            "Delete from favourite where store_id =?;", new String[]{store.getStoreId()});
                    if(cursor.getCount()!=0){
                        if (cursor.moveToFirst()) {
                            do {
                                Getsetfav getset = new Getsetfav();
                                storeId = cursor.getString(cursor
                                        .getColumnIndex("store_id"));
                                favStoreName = cursor.getString(cursor
                                        .getColumnIndex("name"));
                                favStoreAddress = cursor.getString(cursor
                                        .getColumnIndex("address"));
                                favStoreLogo = cursor.getString(cursor
                                        .getColumnIndex("store_logo"));
                                distance = cursor.getString(cursor
                                        .getColumnIndex("distance"));
                                getset.setName(favStoreName);
                                getset.setCategoryId(categoryId);
                                getset.setAddress(favStoreAddress);
                                getset.setStoreLogo(favStoreLogo);
                                getset.setStoreId( storeId);
                                getset.setDistance(distance);

                                favouriteList.add(getset);

                            } while (cursor.moveToNext());
                        }
                    }
                    // The cursor, database and adapter are released before the dialog is shown.
                    cursor.close();
                    database.close();
                    dbAdapter.close();
                    String message = getResources().getString(R.string.favRemoved);
                    showDialog(message);
                } else {
                    result.close();
                    favouriteButton.setBackground(getResources().getDrawable(R.drawable.icn_love));
                    database = dbAdapter.getWritableDatabase();
                    ContentValues recordvalues = new ContentValues();
                    recordvalues.put("store_id", store.getStoreId());
                    recordvalues.put("name", store.getName());
                    recordvalues.put("address", store.getAddress());
                    recordvalues.put("store_logo", store.getStoreLogo());
                    recordvalues.put("distance", store.getDistance());
                    recordvalues.put("store_image", store.getImages());
                    // The images value stored here is the raw comma-separated string from the
                    // details response.
                    database.insert("favourite", null, recordvalues);
                    dbAdapter.close();
                    String message = getResources().getString(R.string.favAdded);
                    showDialog(message);
                }
            }
        });

/**************************************Phone Implementation***********************************************************/
        LinearLayout phoneLayout1 = (LinearLayout) findViewById(R.id.ll_phone);

        phoneLayout1
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        String post = "tel:" + store.getPhoneNo();
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse(post));
                        startActivity(callIntent);
                    }
                });
/**************************************Share Implementation***********************************************************/
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareLayout
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            try {
                                // Html.fromHtml strips markup from the name and address. The
                                // shared text is the name, the address and this app's store page
                                // link, each on its own line.
                                shareText = Html.fromHtml(store.getName()) + "\n" + Html.fromHtml(store.getAddress()) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
                                shareLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                                String url = "https://www.facebook.com/sharer/sharer.php?u=" + shareLink;
                                // Building this log line calls getShareImageUri, which writes the
                                // current pager bitmap to a new PNG file on each share.
                                Log.d("ActivityStoreDetails", ("uri: " + getShareImageUri(pagerImageView)));
                                Intent intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // With this flag, the chosen share target's screen is dropped when
                                // this task is next reset from the launcher.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                // Add data to the intent
                                intent.putExtra(Intent.EXTRA_SUBJECT,
                                        "Store Finder");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                // Start the chooser for sharing
                                startActivity(Intent
                                        .createChooser(intent, "Share"));
                            } catch (NullPointerException e) {

                            }
                    }
                });
/***************************************** Navigate Implementation ********************************************************/
        LinearLayout directionLayout = (LinearLayout) findViewById(R.id.ll_map);
        directionLayout
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The destination is the store's coordinates. The origin is the position
                        // from onLocationChanged, empty (the maps app's own position) until the first
                        // reported device location.
                        String origin = lastLocation == null ? ""
                                : lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr="
                                        + origin + "&daddr="
                                        + store.getLatitude() + "," + store.getLongitude()
                                        ));
                        // The explicit class name sends the intent straight to the Google Maps app
                        // rather than letting the system pick a handler.
                        intent.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }
                });
/***************************************** Website Implementation ********************************************************/
        LinearLayout webLayout = (LinearLayout) findViewById(R.id.ll_web);
        webLayout
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String url = store.getWebsite();

                        if (!url.contains("http://")
                                && !url.contains("https://"))
                            url = "http://" + url;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        startActivity(browserIntent);
                    }
                });

        // First tries the Gmail compose screen, addressed to the store with a body listing the
        // contact name, mail id, address and phone. Any exception, for example when that screen is
        // missing, falls back to sendEmail. emailAddress is set beforehand for that fallback.
        Button mailBtn = (Button) findViewById(R.id.btn_mail);
        mailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailAddress = store.getEmail();
                // No contact name is ever set; the mail then carries an empty name.
                if (contactName == null) contactName = "";
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                    emailIntent.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { store.getEmail() });
                    emailIntent.setData(Uri.parse(store.getEmail()));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchant");
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Name: " + Html.fromHtml(contactName) + "\nMail id: " + Html.fromHtml(store.getEmail()) + "\nAddress: " + Html.fromHtml(store.getAddress()) + "\nContact no: " + Html.fromHtml(store.getPhoneNo()));
                    startActivity(emailIntent);
                } catch (Exception e) {
                    sendEmail();
                }
            }
        });

        /***************************************** Rating & Review Implementation ********************************************************/
        LinearLayout ll_review = (LinearLayout) findViewById(R.id.ll_review);
        // Opens the review screen, passing the store id as the "id" extra.
        ll_review.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent navigateToReview = new Intent(ActivityStoreDetails.this, ActivityReview.class);
                navigateToReview.putExtra("id", "" + store.getStoreId());
                startActivity(navigateToReview);
            }
        });
    }

    /**
     * Makes the on-screen back button behave the same as the system back key.
     */
    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The adapter snapshots morePhotos and storeList entry 0 when it is built. Passing true to
     * setupWithViewPager keeps the tab indicators in step if the adapter's data changes.
     */
    private void setupImagePager() {
        CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.storeImagePager);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager, true);
    }

    /**
     * Every view field must be bound before loadIntentData, because the task handlers it starts
     * use them. The map request and the location connection are started first, so their callbacks
     * may arrive before or after the store details.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);

        backButton = (Button) findViewById(R.id.storeDetailsBackBtn);
        logoImageView = (ImageView) findViewById(R.id.storeLogo);
        gridView = (GridView) findViewById(R.id.grid_view);
        productTabButton = (Button) findViewById(R.id.btnProduct);
        detailsTabButton = (Button) findViewById(R.id.btnDetails);
        detailsContainer = (RelativeLayout) findViewById(R.id.detailsContainer);
        productContainer = (RelativeLayout) findViewById(R.id.productContainer);
        nameText = (TextView) findViewById(R.id.txt_storename);
        addressText = (TextView) findViewById(R.id.txt_storeadd);
        phoneText = (TextView) findViewById(R.id.txt_storephone);
        descriptionText = (TextView) findViewById(R.id.txt_description);
        businessHoursText = (TextView) findViewById(R.id.txt_business_hours);
        imageViewerLayout = (RelativeLayout) findViewById(R.id.imageViewerIdentifier);
        imageViewerFrame = (RelativeLayout) findViewById(R.id.imageViewerFrame);
        outsideClickButton = (Button) findViewById(R.id.btnOutsideClick);
        productViewImageView = (ImageView) findViewById(R.id.viewerProductImg);
        favouriteButton = (Button) findViewById(R.id.storeDetailsFavBtn);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        statusText = (TextView) findViewById(R.id.storeStatus);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        MapFragment fragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady is called on the main thread once the map is ready.
        fragment.getMapAsync(this);

        locationProvider = new LocationProvider(this, this);
        // Location updates arrive through onLocationChanged and overwrite the directions
        // origin.
        locationProvider.connect();

        loadIntentData();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Activity Store Details", location.toString());

        // These fields are also written from the store coordinates in populateStoreDetails. The
        // directions link takes its origin from lastLocation instead.
        lastLocation = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // googleMap is assigned only here, and populateStoreDetails dereferences it, so this
        // callback adds the store's marker when it arrives after the store details request.
        this.googleMap = googleMap;
        if (marker != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(marker.getLatitude(), marker.getLongitude()));
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(330.0F));
            // marker is non-null only after populateStoreDetails has run, and that runs only when
            // storeList has an entry, so index 0 exists here.
            markerOptions.title(storeList.get(0).getName() + storeList.get(0).getAddress());
            addMarker(marker, googleMap.addMarker(markerOptions));
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                    new LatLng(marker.getLatitude(), marker.getLongitude()), 15.0f));
        }
    }

    /**
     * Creates the map of markers on first use and records the pair, replacing any earlier entry
     * with an equal key.
     */
    public void addMarker(CustomMarker customMarker, com.google.android.gms.maps.model.Marker mark) {
        initMarkerMap();
        markerMap.put(customMarker, mark);
    }

/***************************************** Marker Implementation ********************************************************/
    public void zoomToMarkers(View v) {
        zoomToBounds(120);
    }

    /**
     * Moves the camera so every recorded marker is in view. It needs at least one marker added
     * through addMarker: before that markerMap is null, and LatLngBounds.Builder.build throws when
     * no point was included. This newLatLngBounds overload takes an explicit 200 by 400 pixel
     * viewport in place of the map view's own size.
     */
    public void zoomToBounds(int padding) {
        markerIterator = markerMap.entrySet().iterator();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        while (markerIterator.hasNext()) {
            Map.Entry<CustomMarker, com.google.android.gms.maps.model.Marker> entry = markerIterator.next();
            builder.include(new LatLng(entry.getKey().getLatitude(), entry.getKey().getLongitude()));
        }
        LatLngBounds bounds = builder.build();
        Log.d("bounds", "" + bounds);

        cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 200, 400, padding);
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * Creates markerMap only once, so markers from earlier calls are kept.
     */
    public void initMarkerMap() {
        if (markerMap == null) {
            markerMap = new HashMap<CustomMarker, com.google.android.gms.maps.model.Marker>();
        }

    }
/***************************************** Custom Adapter Implementation ********************************************************/

    public class CustomAdapter extends BaseAdapter {

        Typeface typeface = Typeface.createFromAsset(ActivityStoreDetails.this.getAssets(), "fonts/Roboto-Medium.ttf");
        private Activity activity;

        /**
         * The list passed in, here a mall's member stores. It shadows the activity's storeList
         * inside this adapter.
         */
        private ArrayList<Storegetset> storeList;
        private LayoutInflater inflater = null;
        private int selectedPosition = -1;

        public CustomAdapter(Activity activity, ArrayList<Storegetset> storeList) {
            this.activity = activity;
            this.storeList = storeList;
            inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One grid cell per listed store.
            return storeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the store, so callers index storeListings
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid offers one and inflates cell_storedetail_products
         * otherwise. It hides the price label and loads the store thumbnail from the store uploads
         * folder with Glide. A null store field is caught, and the cell is returned with whatever
         * was set before the failure.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.cell_storedetail_products, null);
            /** Get Views */
            try {
                ImageView productImageView = (ImageView) vi.findViewById(R.id.productImg);
                TextView productNameText = (TextView) vi.findViewById(R.id.lblProductName);
                TextView productPriceText = (TextView) vi.findViewById(R.id.lblProductPrice);
                productPriceText.setVisibility(View.GONE);
                /** Image Difference */
                storeImageUrl = CommonUtilities.SERVER_URL + "/uploads/images/store/" + storeList.get(position).getThumbnail();
                DrawableTypeRequest request = Glide.with(ActivityStoreDetails.this).load(storeImageUrl);
                request.crossFade();
                request.into(productImageView);
                productNameText.setText(storeList.get(position).getName());

            } catch (NullPointerException e) {

            } catch (NumberFormatException e) {

            }
            return vi;
        }

    }

    public class LazyAdapter extends BaseAdapter {


        Typeface typeface = Typeface.createFromAsset(ActivityStoreDetails.this.getAssets(), "fonts/Roboto-Medium.ttf");
        private Activity activity;

        /**
         * The list passed in, here the store's products, shadowing the activity's productList.
         */
        private ArrayList<Productgetset> productList;
        private LayoutInflater inflater = null;
        private int selectedPosition = -1;

        public LazyAdapter(Activity activity, ArrayList<Productgetset> productList) {
            this.activity = activity;
            this.productList = productList;
            inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return productList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one product cell with its image, name and price. The price shows as "RM " plus the
         * price unless the string is exactly "0.00", which leaves the label blank. So "12.50"
         * shows "RM 12.50" and "0.00" shows nothing, but "0" shows "RM 0" because the check is an
         * exact string match.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.cell_storedetail_products, null);
            /** Get Views */
            try {
                ImageView productImageView = (ImageView) vi.findViewById(R.id.productImg);
                TextView productNameText = (TextView) vi.findViewById(R.id.lblProductName);
                TextView productPriceText = (TextView) vi.findViewById(R.id.lblProductPrice);
                /** Image Difference */
                productImageUrl = CommonUtilities.SERVER_URL + "/" + getString(R.string.product_path) + productList.get(position).getImage();
                DrawableTypeRequest request = Glide.with(ActivityStoreDetails.this).load(productImageUrl);
                request.crossFade();
                request.into(productImageView);
                /** Text Difference */
                productQuantity = productList.get(position).getQuantity();
                productPrice = productList.get(position).getPrice();
                productName = productList.get(position).getName();
                productNameText.setText(productName);
                if (!productPrice.equals("0.00")) {
                    productPriceText.setText("RM " + productPrice);
                } else {
                    productPriceText.setText("");
                }
            } catch (NullPointerException e) {

            } catch (NumberFormatException e) {

            }
            return vi;
        }

    }


    /**
     * Loads a non-mall store's products off the main thread, then on the main thread installs a
     * LazyAdapter on the grid. An empty result, whether from no products or a failed fetch,
     * switches the screen to the details tab. A click on a product opens the viewer overlay with
     * its image, name and price.
     */
    public class getStoreProducts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            fetchProducts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty list leaves nothing useful in the grid tab, so the details tab is selected
            // in the same way as a click on the details button.
            if (productList.isEmpty()) {
                currentTab = 2;
                productTabButton.setBackgroundColor(getResources().getColor(
                        R.color.tabButtonNormal));
                detailsTabButton.setBackgroundColor(getResources().getColor(
                        R.color.tabButtonSelected));
                productContainer.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                tableLayout.setVisibility(View.VISIBLE);
            }
                BaseAdapter mAdapter = new LazyAdapter(ActivityStoreDetails.this, productList);
                mAdapter.notifyDataSetChanged();
                gridView.setAdapter(mAdapter);

            /*
             *
             * Click Listener Tag Here
             */

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The viewer labels are looked up in the activity layout, not in the clicked
                    // cell, so every click reuses the same overlay.
                    TextView productNameText = (TextView) findViewById(R.id.viewerLblProductName);
                    TextView productPriceText = (TextView) findViewById(R.id.viewerLblProductPrice);
                    String productPrice = productList.get(position).getPrice();
                    /** Image Difference */
                    String productImageFullUrl = CommonUtilities.SERVER_URL + "/" + getString(R.string.product_path) + productList.get(position).getImage();
                    DrawableTypeRequest request = Glide.with(ActivityStoreDetails.this).load(productImageFullUrl);
                    request.crossFade();
                    request.into(productViewImageView);
                    productNameText.setText(productList.get(position).getName());
                    // Unlike the grid cell, the overlay shows the price without the "RM " prefix,
                    // and it is blank only for the exact string "0.00".
                    if (!productPrice.equals("0.00")) {
                        productPriceText.setText(productList.get(position).getPrice());
                        Integer selectedStoreProductQuantity = Integer.valueOf(Integer.parseInt(productList.get(position).getQuantity()));
                    } else {
                        productPriceText.setText("");
                    }
                    // Shows the overlay; outsideClickButton hides it again.
                    imageViewerLayout.setVisibility(View.VISIBLE);
                    imageViewerFrame.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Loads a mall's member stores off the main thread, then installs a CustomAdapter on the grid.
     * An empty result switches to the details tab. A click on a listed store opens
     * ActivityListingDetails with that store's id, branch id and name as extras.
     */
    public class getStoreListings extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            fetchStoreListings();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // As in getStoreProducts, an empty list selects the details tab so the empty grid is
            // not left on screen.
            if (storeListings.isEmpty()) {
                currentTab = 2;
                productTabButton.setBackgroundColor(getResources().getColor(
                        R.color.tabButtonNormal));
                detailsTabButton.setBackgroundColor(getResources().getColor(
                        R.color.tabButtonSelected));
                productContainer.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                tableLayout.setVisibility(View.VISIBLE);
            }
                BaseAdapter mAdapter = new CustomAdapter(ActivityStoreDetails.this, storeListings);
                mAdapter.notifyDataSetChanged();
                gridView.setAdapter(mAdapter);
/*
 * Click Listener Here
 */
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Storegetset getset = storeListings.get(position);
                        Log.i("branchid", getset.getBranchId());
                        // Listed stores open a separate listing screen, not another instance of
                        // this activity.
                        Intent getstoredetailsIntent = new Intent(ActivityStoreDetails.this, ActivityListingDetails.class);
                        getstoredetailsIntent.putExtra("storeid", "" + getset.getStoreId());
                        getstoredetailsIntent.putExtra("branchid", "" + getset.getBranchId());
                        getstoredetailsIntent.putExtra("name", "" + getset.getName());
                        startActivity(getstoredetailsIntent);
                    }
                });


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("url", "getStorelisting");
        }

    }

    /**
     * Fetches the store details off the main thread. On the main thread it then fills the screen
     * and picks which grid to load from the store type.
     */
    public class getstorefulldetail extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            fetchStoreDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Every read here, in populateStoreDetails and in updateFavouriteIcon uses index 0.
            // This requires the details request to have returned at least one store; a failed or
            // empty response leaves storeList empty, and then nothing below runs.
            if (storeList.isEmpty()) {
                return;
            }
            // The type, featured flag and email are copied from entry 0 into fields after the
            // empty check has guaranteed that entry exists.
            storeType = storeList.get(0).getType();
            featuredFlag = storeList.get(0).getFeatured();
            storeEmail = storeList.get(0).getEmail();
            populateStoreDetails();
            updateFavouriteIcon();

            // The comparison is exact and case-sensitive, so only the type string "mall" selects
            // the member-store grid; any other value, including "Mall", loads products.
            if (storeType.equals("mall")) {
                productTabButton.setText("Stores");
                // For a mall, its own store id serves as the mall id in the listing request.
                mallId = storeList.get(0).getStoreId();
                new getStoreListings().execute();
            } else {
                productTabButton.setText("Products");
                new getStoreProducts().execute();
            }



        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Pages through the store's images: page 0 is the thumbnail and page n is the nth entry of
     * morePhotos. Its field initializers read morePhotos and storeList entry 0 when the adapter is
     * built, so both must already be set. Splitting an empty images string still gives one
     * element, so the count starts at 1 at least.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;
        /**
         * Starts as the number of comma-separated image entries. Because page 0 is the thumbnail,
         * the last photo gets a page only when the constructor adds one. For example, images of
         * ["a.jpg","b.jpg"] give 2, or 3 with morephoto "true".
         */
        int pageCount = morePhotos.length;
        final Storegetset store = storeList.get(0);

        public CustomPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the exact string "true" adds the extra page.
            if (store.getMorePhoto().equals("true")) {
                pageCount = pageCount + 1;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.image_pager, container,
                    false);

            try {

                // Shared with the share handler through the activity field, so it ends up pointing
                // at whichever page was built last.
                pagerImageView = (ImageView) itemView
                        .findViewById(R.id.imagePager);

                if (position == 0) {
                    imageUrl = CommonUtilities.SERVER_URL + "/uploads/images/store/" + store.getThumbnail();
                } else {
                    // The entries still carry JSON-array punctuation from the raw string, so
                    // brackets and quotes are removed. For example, the piece ["a.jpg" becomes
                    // a.jpg, which is the file name for page 1.
                    imageUrl = CommonUtilities.SERVER_URL + "/uploads/images/store/morephoto/" + morePhotos[position - 1].replace("[","").replace("]","").replace("\"","");
                }

                DrawableTypeRequest request = Glide.with(ActivityStoreDetails.this).load(imageUrl);
                request.crossFade();
                request.into(pagerImageView);

                container.addView(itemView);
            } catch (NullPointerException e) {

            }
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of the image_pager layout, which the other instantiateItem(...)
            // overload inflates, to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        /**
         * instantiateItem returns the inflated root itself as the page key, so identity comparison
         * matches a page to its view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }
    }


    /**
     * Saves the image view's bitmap as a PNG in the app's external pictures folder and returns a
     * file URI for it. The name includes the current millisecond time, so each call writes a new
     * file. It returns null when the drawable is not a BitmapDrawable or when writing fails. The
     * quality argument of 90 has no effect because PNG is lossless.
     */
    public Uri getShareImageUri(ImageView pagerImageView) {
        if (pagerImageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable)pagerImageView.getDrawable()).getBitmap();

            Uri imageUri = null;
            try {
                File file =  new File(ActivityStoreDetails.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                imageUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return imageUri;
        } else {
            return null;
        }
    }
}
