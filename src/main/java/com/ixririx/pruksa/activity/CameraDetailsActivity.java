/*
 * Shows one camera's live view in a WebView, using the name, location and URL passed as intent
 * extras. The toolbar icon toggles the requested orientation between portrait and landscape, and
 * onConfigurationChanged resizes the WebView to a height resource for each orientation. Tapping
 * the screenshot image draws the whole WebView into a bitmap, saves it as a JPEG on external
 * storage, registers it with the MediaStore and opens it in an image viewer. The orientation
 * toggle state survives recreation through the saved instance state, and the WebView client only
 * logs and flags load errors in loadFailed.
 */
package com.ixririx.pruksa.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CameraDetailsActivity extends AppCompatActivity {

    private LinearLayout cameraLayout;
    private ImageView screenshotView;
    private TextView locationText;
    private WebView liveView;

    private String token = "";
    private String companyId = "";
    private String userId = "";
    private String userTypeCode = "";

    private String cameraName;
    private String cameraModel;
    private String cameraBrand;
    private String cameraLocation;
    private String cameraUrl;

    private TextView toolbarTitle;
    private ImageButton toolbarIcon;

    private AccountSettingManager accountSettingManager;

    ProgressDialog progressDialog;

    private String cameraAction = "getCameras";

    private Boolean sessionActive = false;
    private String unusedStatus = "";

    RequestParams requestParams = new RequestParams();

    ArrayList<HashMap<String, Object>> cameraList = new ArrayList<>();

    private boolean loadFailed = false;
    /**
     * Tracks the orientation last requested through the toolbar icon, not the device's actual
     * orientation. It is restored in onCreate from the saved instance state.
     */
    private boolean isPortrait = true;
    private boolean pendingCapture = false;

    SessionManager sessionManager;

    private void openImage(File file) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        startActivity(intent);
    }

    private void takeScreenshot() {

        if (pendingCapture) {
            pendingCapture = false;
        }

        Date now = new Date();

        try {
            // Captures the whole page rather than just the visible part only because
            // enableSlowWholeDocumentDraw runs in onCreate before any WebView is created.
            Picture picture = liveView.capturePicture();

            // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 picture needs about 8.3 MB. A zero
            // width, an out-of-memory error or any other Throwable is caught below and shown as a
            // toast.
            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            picture.draw(canvas);

            // Produces names like "Gate_yyyy-MM-dd_HH-mm-ss.jpg" using the 24-hour clock, and
            // "null_..." when the cameraName extra is missing.
            String screenShot = cameraName+"_"+DateFormat.format("yyyy-MM-dd_HH-mm-ss", now).toString()+".jpg";

            saveScreenshot(bitmap, screenShot);

        } catch (Throwable e) {

            // Several error may come out with file handling or DOM
            e.printStackTrace();
            Toast.makeText(this, "Failed to save!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the JPEG at quality 100 into "acmehome" under the external storage root. Returns the
     * folder path on success, or "" after a toast if the folder or the image cannot be written.
     */
    public String saveScreenshot(Bitmap screenshot, String picname){

        // mkdir creates only this last folder level under the storage root.
        File folder = new File(Environment.getExternalStorageDirectory()+File.separator+"acmehome");

        if(!folder.exists()) {

            if(folder.mkdir()){

            }
            else {

                Toast.makeText(this, "Failed to save!", Toast.LENGTH_SHORT).show();
                return "";
            }
        }

        File file = new File(folder, picname);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            fos = null;
            e.printStackTrace();
            Toast.makeText(this, "Failed to save!", Toast.LENGTH_SHORT).show();
            return "";
        }

        // JPEG has no alpha channel, so any transparency is lost.
        boolean saved = screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            // A flush or close that fails counts as a failed save, even if compress succeeded.
            saved = false;
            e.printStackTrace();
        }

        if (!saved) {
            Toast.makeText(this, "Failed to save!", Toast.LENGTH_SHORT).show();
            return "";
        }

        long dateTaken = System.currentTimeMillis();

        // Register the saved image with the media store so it shows up in the gallery
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, picname);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION,"Photo saved via Acmehome");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        // The bucket id is the hash of the full lower-cased file path, and the display name is the
        // lower-cased file name.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));

        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());

        ContentResolver cr = getContentResolver();

        // The URI returned by insert is not kept, and the image is opened through its file path
        // instead.
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Toast.makeText(this, "Snap shot saved in Photo/Gallery folder.", Toast.LENGTH_SHORT).show();

        openImage(file);

        // Success returns the folder path; takeScreenshot does not use it.
        return folder.getAbsolutePath();
    }

    /**
     * Must run after onCreate has read the extras: it loads cameraUrl and dereferences
     * cameraLocation, which throws if that extra is missing.
     */
    public void initViews(){

        cameraLayout = (LinearLayout) findViewById(R.id.ll_camera);
        locationText = (TextView) findViewById(R.id.tv_camera_location);
        screenshotView = (ImageView) findViewById(R.id.img_screenshot);

        liveView = (WebView) findViewById(R.id.wv_live_view);

        liveView.getSettings().setBuiltInZoomControls(false);
        liveView.getSettings().setDisplayZoomControls(false);
        liveView.getSettings().setSupportZoom(false);
        // Wide viewport together with overview mode scales the page to fit the view's width.
        liveView.getSettings().setUseWideViewPort(true);
        liveView.getSettings().setLoadWithOverviewMode(true);
        liveView.getSettings().setJavaScriptEnabled(true);

        liveView.setWebViewClient(new myWebViewClient());
        liveView.loadUrl(cameraUrl);

        if(cameraLocation.equalsIgnoreCase("null")) {

            // The literal string "null", in any case, is shown as "-".
            cameraLocation = "-";
        }

        locationText.setText(cameraLocation);
    }

    public void setupListeners() {

        toolbarIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tap locks the screen to the opposite fixed orientation, so sensor rotation
                // no longer applies.
                if(isPortrait) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isPortrait = false;
                }
                else {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isPortrait = true;
                }
            }
        });

        screenshotView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isPortrait) {

                    pendingCapture = true;
                }

                takeScreenshot();
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        Log.d("CameraDetailsActivity", "onBackPressed");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Runs only when the activity handles orientation changes itself instead of being
        // recreated. Any other orientation value changes nothing.
        switch(newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:

                Log.d("CameraDetailsActivity", "landscape");
                liveView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.live_view_height2)));
                liveView.requestLayout();

                break;

            case Configuration.ORIENTATION_PORTRAIT:

                Log.d("CameraDetailsActivity", "portrait");
                liveView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.live_view_height)));
                liveView.requestLayout();

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A first launch has no saved state, so isPortrait keeps its default of true.
        if(null != savedInstanceState) {

            isPortrait = savedInstanceState.getBoolean("isPortrait");
        }

        progressDialog = new ProgressDialog(this);

        sessionManager = new SessionManager(getApplicationContext());

        // Must be called before setContentView inflates the WebView, because it applies only to
        // WebViews created afterwards.
        WebView.enableSlowWholeDocumentDraw();

        setContentView(R.layout.activity_camera_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) findViewById(R.id.toolbar_icon);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_action_navigation_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The session fields are filled only when isLoggedIn() returns true. Otherwise they stay "".
        if(sessionManager.isLoggedIn()) {

            sessionActive = true;

            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();

            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userTypeCode = user.get("usertype");
        }

        // getExtras() returns null when the intent has no extras, and this line then throws. A
        // missing key yields null.
        cameraName = getIntent().getExtras().getString("cameraName");
        cameraBrand = getIntent().getExtras().getString("cameraBrand");
        cameraModel = getIntent().getExtras().getString("cameraModel");
        cameraLocation = getIntent().getExtras().getString("cameraLocation");
        cameraUrl = getIntent().getExtras().getString("cameraUrl");

        Log.d("CameraDetailsActivity", "camera url: "+cameraUrl);

        toolbarTitle.setText(cameraName);

        accountSettingManager = new AccountSettingManager(getApplicationContext());
        accountSettingManager.getAvailabilityMap();

        // initViews needs the extras read above, and setupListeners needs toolbarIcon from above
        // and screenshotView from initViews.
        initViews();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CameraDetailsActivity", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: {
                // The toolbar's up arrow behaves like the back key, and the menu item is then
                // reported as handled.
                onBackPressed();
            }
            break;
            default:{
                return super.onOptionsItemSelected(item);

            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("CameraDetailsActivity", "onPause");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("CameraDetailsActivity", "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The key must be written before super so it is saved with the rest of the state that
        // onCreate reads back.
        savedInstanceState.putBoolean("isPortrait", isPortrait);
        super.onSaveInstanceState(savedInstanceState);
    }

    public class myWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.d("CameraDetailsActivity", "onpagefinished");
        }

        @Override
        public void onReceivedError(WebView view, final WebResourceRequest request, WebResourceError error)
        {
            // This overload is called for errors on any resource the page loads, not only the main
            // page, so one failing image also sets loadFailed.
            Log.d("CameraDetailsActivity", "onreceivederror");
            loadFailed = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            Log.d("CameraDetailsActivity", "onreceivedhttperror");
            loadFailed = true;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            Log.d("CameraDetailsActivity", "onreceivedsslerror");
            loadFailed = true;
        }
    }
}
