/*
 * Shows a swipeable full-screen pager of images whose URLs come from the launching intent,
 * starting at a given position, with a toolbar counter and a save-to-gallery action. Items are
 * maps whose "image" key holds the URL; the inner adapter loads each one with Glide into the
 * page's image view and tags the page with its position. Saving takes the page index from the
 * counter text, derives a file name from the URL and hands the download to DownloadManager. A
 * Handler created on the main thread then polls the download status each second until it succeeds
 * or fails, and onDestroy clears that Handler.
 */
package com.ixririx.pruksa.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.TouchImageView;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewImageViewPagerActivity extends AppCompatActivity {

    private String username;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String token;
    private String userPhoto;
    private String userGender;
    private String androidId;
    Toolbar toolbar;

    private MyViewPagerAdapter pagerAdapter;
    private TextView counterText;
    private ViewPager viewPager;
    private String logTag = "ViewImageViewPagerActivity";

    /**
     * Each entry must carry its URL as a String under "image"; both the adapter and the save
     * action cast it that way.
     */
    ArrayList<HashMap<String, Object>> images = new ArrayList<>();
    Bitmap bitmap = null;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private Bitmap pendingBitmap = null;
    private int imagePosition = 0;
    private int initialPosition = 0;
    /**
     * Updated by onPageSelected to the selected pager position.
     */
    private int currentPage = 0;


    private boolean isLoaded = false;

    /**
     * Created with the activity on the main thread, so the download checks it runs can show
     * toasts.
     */
    private Handler handler = new Handler();
    private Runnable downloadChecker = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_image_video_viewpager);

        CommonUtilities.setOrientationByScreenSize(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        counterText = (TextView) findViewById(R.id.toolbar_title);

        //android.support.v7 actionBar
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // session manager
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        viewPager = (ViewPager) findViewById(R.id.inside_view_pager);

        // getExtras() must not be null; getInt gives 0 when "image_position" is absent, which
        // opens the first image.
        images = (ArrayList<HashMap<String, Object>>) getIntent().getExtras().getSerializable("images");
        imagePosition = getIntent().getExtras().getInt("image_position");
        initialPosition = imagePosition;

        pagerAdapter = new MyViewPagerAdapter(ViewImageViewPagerActivity.this, images);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // A limit as large as the list keeps every page instantiated once created.
        viewPager.setOffscreenPageLimit(images.size());
        // false jumps straight to the starting page without a scroll animation.
        viewPager.setCurrentItem(initialPosition, false);

        pagerAdapter.notifyDataSetChanged();

        // The "n / total" text is parsed again by onOptionsItemSelected to find which image to
        // save.
        counterText.setText(initialPosition + 1 + " / " + images.size());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(logTag, "id: " + item.getItemId());
        int id = item.getItemId();

        switch (id) {
            case R.id.action_savetogallery:
                // "2 / 7" splits to "2 ", trims to 2, and minus one gives index 1 in images.
                int counterCurrentPos = Integer.parseInt(counterText.getText().toString().split("/")[0].trim()) - 1;
                // downloadImage takes a map, so the selected URL is copied into a new one under
                // the same "image" key.
                HashMap<String, String> post = new HashMap<>();
                post.put("image", (String) images.get(counterCurrentPos).get("image"));
                downloadImage(post, "File");
                break;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending status check so polling stops when the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds one page per image map, reusing the shared image-and-video layout with only the image
     * view shown.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, Object>> items;

        public MyViewPagerAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) ViewImageViewPagerActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the view is added to the container before it is returned.
            View view = inflater.inflate(R.layout.view_pager_image_video2, null);

            final VideoView videoView = (VideoView) view.findViewById(R.id.vv_full_screen);
            final ImageView imageView = (TouchImageView) view.findViewById(R.id.img_full_screen);
            final ImageView videoBackgroundImg = (ImageView) view.findViewById(R.id.img_video_bg);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pBar);
            final LinearLayout videoNotificationLayout = (LinearLayout) view.findViewById(R.id.ll_video_play);

            // The "pos" + position tag names this page's view for findViewWithTag lookups.
            view.setTag("pos" + position);

            String imgUrl = (String) items.get(position).get("image");
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            // The layout's video parts are hidden because every item here is an image.
            videoNotificationLayout.setVisibility(View.GONE);

            // Loads a half-size thumbnail first, cross-fades into the full image and caches it on
            // disk.
            DrawableTypeRequest mDemoItemRequest = Glide.with(context).load(imgUrl);
            mDemoItemRequest.thumbnail(0.5f);
            mDemoItemRequest.crossFade();
            mDemoItemRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
            mDemoItemRequest.into(imageView);

            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the inflated view that instantiateItem returns, so a page matches
            // only its own view.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager drops it.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // The inherited result keeps pages where they are, so notifyDataSetChanged in onCreate
            // does not rebuild them.
            return super.getItemPosition(object);
        }
    }

    /**
     * Only onPageSelected(int) does work: it keeps the counter and currentPage in step with the selected page.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            counterText.setText(position + 1 + " / " + images.size());
            currentPage = position;
            Log.d(logTag, "onpagescrollposition: " + currentPage);
        }

    };

    /**
     * Saves the image URL into a subfolder of the public DCIM directory, named after the URL's
     * last path segment; fileType is only used in the success toast.
     */
    public void downloadImage(final HashMap<String, String> image, String fileType) {
        final String downloadable = image.get("image");
        // Takes the text after the last slash: "a/b/photo.jpg" gives "photo.jpg", and a URL with
        // no slash gives lastIndexOf -1, so the whole string is used.
        final String downloadName = image.get("image").substring(image.get("image").lastIndexOf('/') + 1, image.get("image").length());

        final String downloadPathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ResidenceApp").getPath() + File.separator + downloadName;
        File outputFile = new File(downloadPathFile);

        Log.d(logTag, "path: " + downloadPathFile + " " + downloadable);
        try {

            final String downloadName2 = downloadName;
            final String fileType2 = fileType;
            // Shown on the calling thread before the worker thread starts.
            Toast.makeText(ViewImageViewPagerActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Creates the target folder before the download is queued.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/ResidenceApp").mkdirs();

                        final DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // Spaces are encoded, for example "my pic.jpg" becomes "my%20pic.jpg".
                        final Uri uri = Uri.parse(downloadable.replace(" ", "%20"));

                        // The id returned here is what each status check filters on.
                        final long downloadId = systemService.enqueue(new DownloadManager.Request(uri)
                                .setTitle(downloadName2)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/ResidenceApp", downloadName2)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));

                        // Poll the download status every second until it succeeds or fails
                        downloadChecker = new Runnable() {
                            @Override
                            public void run() {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                // Filtering on every status means any existing row for this id is
                                // returned.
                                query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED
                                        | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
                                Cursor c = systemService.query(query);
                                // With no row for the id, nothing is posted again and polling
                                // stops.
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    switch (c.getInt(columnIndex)) {
                                        case DownloadManager.STATUS_PAUSED:
                                        case DownloadManager.STATUS_PENDING:
                                        case DownloadManager.STATUS_RUNNING:
                                            // Still in progress, so the check is posted again
                                            // after one second.
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            Toast.makeText(ViewImageViewPagerActivity.this, fileType2 + " saved to Gallery->ResidenceApp", Toast.LENGTH_SHORT).show();
                                            // falls through
                                        case DownloadManager.STATUS_FAILED:
                                            // Success shows the toast and falls through here;
                                            // failure stops quietly. Either way the loop ends
                                            // because nothing is posted again.
                                            handler.removeCallbacks(this);
                                            break;
                                    }
                                }
                                // The cursor is closed after every check, whatever the status.
                                c.close();
                            }
                        };
                        // The first check runs one second after queuing, on the Handler's main
                        // thread.
                        handler.postDelayed(downloadChecker, 1000);
                    } catch (Exception e) {
                        Log.d(logTag, "Error: " + e);
                    }
                }
            }.start();
        } catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

}
