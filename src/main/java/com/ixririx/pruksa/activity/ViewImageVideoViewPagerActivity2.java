/*
 * Shows a swipeable full-screen pager of the image and video attachments passed in the launching
 * intent, starting at the tapped attachment, and can save the visible one through the system
 * DownloadManager. onCreate keeps only image and video attachments that have a link, shifts the
 * requested position to match, and gives the filtered list to the inner adapter, which inflates
 * one page per item and tags it with its position. The page-change listener uses that tag to find
 * the current page, pause its video while swiping and show playback controls once the pager
 * settles. The save action reads the page index back from the toolbar counter, and a Handler polls
 * the download until it ends; onDestroy clears that Handler.
 */
package com.ixririx.pruksa.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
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
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.Attachment;
import com.ixririx.pruksa.helper.TouchImageView;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewImageVideoViewPagerActivity2 extends AppCompatActivity {

    private String username;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String token;
    private String userPhoto;
    private String userGender;
    private String androidId;
    private VideoView videoView;
    Toolbar toolbar;

    private MyViewPagerAdapter pagerAdapter;
    private TextView counterText;
    private ViewPager viewPager;
    /**
     * The full list from the intent, including entries that get no page; attachmentPosition
     * indexes into this list.
     */
    private ArrayList<Attachment> attachmentList;
    private View currentView;
    private MediaController mediaController;
    private String logTag = "ViewImageVideoViewPagerActivity2";

    /**
     * Only the attachments that get a page, in their original order, so an index here equals a
     * pager position.
     */
    private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * One entry per attachment that has a link: false when it became a page, true when its media
     * type is neither image nor video.
     */
    private ArrayList<Boolean> skipFlags = new ArrayList<Boolean>();

    private int attachmentPosition = 0;
    /**
     * Pager position of the first page shown, derived from attachmentPosition in onCreate.
     */
    private int startIndex = 0;
    /**
     * Pager position of the selected page, set only by onPageSelected and read by the other
     * listener callbacks to find the page view.
     */
    private int currentPage = 0;
    /**
     * Set while a video page is scrolled and cleared once its controls are shown after the pager
     * goes idle.
     */
    private boolean pendingControllerShow = false;

    /**
     * Created with the activity on the main thread, so the download checks it runs happen there
     * and may show toasts.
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

        // getExtras() must not be null; getInt gives 0 when the key is absent, which opens the
        // first page.
        attachmentPosition = getIntent().getExtras().getInt("attachmentPosition");
        attachmentList = (ArrayList<Attachment>) getIntent().getExtras().getSerializable("attachmentList");
        Log.d(logTag, "attachmentArrayList: " + attachmentList);

        for (int i = 0; i < attachmentList.size(); i++) {
            // Entries whose link is the text "null" or empty get neither a page nor a skip flag.
            if (attachmentList.get(i).getLink().equals("null") || attachmentList.get(i).getLink().equals("")) {

            } else {

                if (attachmentList.get(i).getMediaType().equalsIgnoreCase("image") || attachmentList.get(i).getMediaType().equalsIgnoreCase("video")) {
                    skipFlags.add(false);
                    attachments.add(attachmentList.get(i));
                } else {
                    skipFlags.add(true);
                }

            }
        }

        // Shift the start position when attachments that are neither image nor video were left out
        startIndex = attachmentPosition;
        // Each skipped entry flagged before the requested position moves the start back by one.
        // Example: images, PDF, video with attachmentPosition 2 gives flags false, true, false and
        // two pages, so startIndex is 2 - 1 = 1, the video.
        for (int i = 0; i < skipFlags.size(); i++) {
            if (skipFlags.get(i)) {
                if (attachmentPosition > i) {
                    startIndex--;
                }
            }
        }

        pagerAdapter = new MyViewPagerAdapter(ViewImageVideoViewPagerActivity2.this, attachments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // A limit as large as the page count keeps every page instantiated, so findViewWithTag in
        // the listener can always reach the current page.
        viewPager.setOffscreenPageLimit(attachments.size());
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(startIndex, false);

        pagerAdapter.notifyDataSetChanged();

        // The "n / total" text is more than a label: onOptionsItemSelected parses the page index
        // back out of it.
        counterText.setText(startIndex + 1 + " / " + attachments.size());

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
                // Takes the number before the slash: "3 / 5" splits to "3 ", trims to 3, and minus
                // one gives index 2 in attachments.
                int counterCurrentPos = Integer.parseInt(counterText.getText().toString().split("/")[0].trim()) - 1;
                downloadAttachment(attachments.get(counterCurrentPos), "File");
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
        // Drops any pending download check so the polling loop stops with the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds one page per attachment from a shared layout that holds both an image view and a
     * video view, showing whichever the media type needs.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Attachment> attachments;

        public MyViewPagerAdapter(Context context, ArrayList<Attachment> attachments) {
            this.context = context;
            this.attachments = attachments;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) ViewImageVideoViewPagerActivity2.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the view is attached to the container further down.
            View view = inflater.inflate(R.layout.view_pager_image_video2, null);

            final VideoView videoView = (VideoView) view.findViewById(R.id.vv_full_screen);
            final ImageView imageView = (TouchImageView) view.findViewById(R.id.img_full_screen);
            final ImageView videoBackgroundImg = (ImageView) view.findViewById(R.id.img_video_bg);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pBar);
            final LinearLayout videoNotificationLayout = (LinearLayout) view.findViewById(R.id.ll_video_play);
            final MediaController mediaController = new MediaController(ViewImageVideoViewPagerActivity2.this);

            // The "pos" + position tag is how the page-change listener finds this page's view
            // later.
            view.setTag("pos" + position);
            android.graphics.Bitmap thumbnail = attachments.get(position).getThumbnail();
            String mediaType = attachments.get(position).getMediaType();
            String imgUrl = attachments.get(position).getLink();
            if (mediaType.equalsIgnoreCase("image")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                // Loads a half-size thumbnail first, cross-fades into the full image and caches it
                // on disk.
                DrawableTypeRequest mDemoItemRequest = Glide.with(context).load(imgUrl);
                mDemoItemRequest.thumbnail(0.5f);
                mDemoItemRequest.crossFade();
                mDemoItemRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
                mDemoItemRequest.into(imageView);

            } else if (mediaType.equalsIgnoreCase("video")) {
                imageView.setVisibility(View.GONE);
                loadVideo(videoView, imgUrl, progressBar, videoBackgroundImg, videoNotificationLayout, mediaController);
            }

            // The view itself is returned as the page key, which is what isViewFromObject compares
            // against.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is identified by its inflated view, which is the object instantiateItem(ViewGroup, int)
            // returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // The inherited result keeps existing pages in place, so notifyDataSetChanged in
            // onCreate does not rebuild them.
            return super.getItemPosition(object);
        }
    }

    /**
     * Shares currentPage, pendingControllerShow, videoView and mediaController with the activity;
     * onPageSelected moves currentPage and the two scroll callbacks act on the page that
     * currentPage names.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // currentPage changes only in onPageSelected(int). Each call here pauses that page's video and sets
            // pendingControllerShow when the page is a video.
            currentView = viewPager.findViewWithTag("pos" + currentPage);
            // Every page inflates the same layout, so this finds a VideoView even on image pages,
            // where it stays hidden.
            videoView = (VideoView) currentView.findViewById(R.id.vv_full_screen);
            mediaController = new MediaController(ViewImageVideoViewPagerActivity2.this);

            Log.d(logTag, "isplaying: " + videoView.isPlaying() + " " + currentPage);

            mediaController.hide();
            if (videoView.isPlaying()) {
                videoView.pause();
            }

            Log.d(logTag, "pos: " + position);
            // Only a video page needs its controls shown again after the scroll ends.
            pendingControllerShow = attachments.get(currentPage).getMediaType().equalsIgnoreCase("video") ? true : false;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

            Log.d(logTag, "state: " + arg0);

            currentView = viewPager.findViewWithTag("pos" + currentPage);
            videoView = (VideoView) currentView.findViewById(R.id.vv_full_screen);
            mediaController = new MediaController(ViewImageVideoViewPagerActivity2.this);
            // A fresh controller is attached to the current page's video on each scroll-state
            // change.
            videoView.setMediaController(mediaController);

            mediaController.hide();

            // Once scrolling is idle, show the controls for a video page
            if (arg0 == ViewPager.SCROLL_STATE_IDLE && pendingControllerShow) {

                // Checks the media type of the page selected by the time the scroll settles, which
                // can differ from the page that set the flag.
                if (attachments.get(currentPage).getMediaType().equalsIgnoreCase("video")) {
                    Log.d(logTag, "isshowing: " + mediaController.isShowing());
                    if (!mediaController.isShowing()) {
                        Log.d(logTag, "hereeh");
                        mediaController.show();
                    }
                    pendingControllerShow = false;
                } else {
                    mediaController.hide();
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the counter text in step with the pager, so the save action reads the right
            // index.
            counterText.setText(position + 1 + " / " + attachments.size());
            currentPage = position;
            Log.d(logTag, "onpagescrollposition: " + currentPage);
        }

    };

    /**
     * Sets up the video view for a streamed link and leaves it paused once it is prepared; callers
     * pass the page's own views and controller.
     */
    public void loadVideo(final VideoView videoView, String videoLink, final ProgressBar progressBar, final ImageView videoBackgroundImg, final LinearLayout videoNotificationLayout, MediaController mediaController) {
        progressBar.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoBackgroundImg.setVisibility(View.VISIBLE);
        videoNotificationLayout.setVisibility(View.GONE);
        // A bad link only logs the error; the prepared listener below is still attached.
        try {
            mediaController.setAnchorView(videoView);
            mediaController.hide();
            Uri video = Uri.parse(videoLink);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        // Runs when the media player is ready and swaps the loading indicator and background image
        // for the video itself.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    progressBar.setVisibility(View.GONE);
                    videoBackgroundImg.setVisibility(View.GONE);
                    // Moves playback to 100 ms so that frame is shown without playback starting.
                    videoView.seekTo(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the attachment's link into a subfolder of the public DCIM directory under the
     * attachment's name; fileType is only used in the success toast.
     */
    public void downloadAttachment(Attachment attachment, String fileType) {
        final String downloadable = attachment.getLink();
        String downloadName = attachment.getName();
        final String downloadPathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/HomeGallery").getPath() + File.separator + downloadName;
        File outputFile = new File(downloadPathFile);

        Log.d(logTag, "path: " + downloadPathFile + " " + downloadable);

        try {

            final String downloadName2 = downloadName;
            final String fileType2 = fileType;
            // Shown on the calling thread before the worker thread starts.
            Toast.makeText(ViewImageVideoViewPagerActivity2.this, "Downloading...", Toast.LENGTH_SHORT).show();

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Creates the target folder before the download is queued.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/HomeGallery").mkdirs();

                        final DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // Spaces in the link are encoded, for example "my photo.jpg" becomes
                        // "my%20photo.jpg".
                        final Uri uri = Uri.parse(downloadable.replace(" ", "%20"));

                        // The returned id is the only handle the polling check uses to find this
                        // download.
                        final long downloadId = systemService.enqueue(new DownloadManager.Request(uri)
                                .setTitle(downloadName2)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/HomeGallery", downloadName2)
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
                                // If no row comes back, nothing is posted again and polling stops.
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    switch (c.getInt(columnIndex)) {
                                        case DownloadManager.STATUS_PAUSED:
                                        case DownloadManager.STATUS_PENDING:
                                        case DownloadManager.STATUS_RUNNING:
                                            // Still in progress, so the same check runs again
                                            // after one more second.
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            Toast.makeText(ViewImageVideoViewPagerActivity2.this, fileType2 + " saved to Gallery->HomeGallery", Toast.LENGTH_SHORT).show();
                                            // falls through
                                        case DownloadManager.STATUS_FAILED:
                                            // Success shows the toast and falls through here; both
                                            // outcomes end the loop by not posting again.
                                            handler.removeCallbacks(this);
                                            break;
                                    }
                                }
                                // The cursor is closed after every check, whatever the status.
                                c.close();
                            }
                        };
                        // The first check is posted to the main-thread Handler one second after
                        // the download is queued.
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
