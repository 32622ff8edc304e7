/*
 * Shows a swipeable full-screen pager of image and video attachments that arrive as a JSON string
 * in the launching intent, and saves the page on screen to the device through the system download
 * manager. onCreate parses the list, keeps only image and video entries in attachments, and shifts
 * the requested start position past earlier documents before handing the list to the inner
 * adapter. The adapter inflates one page per entry and tags it "pos" plus its index. The page
 * change listener finds the current page by that tag to pause its video and show a media
 * controller once scrolling stops. Downloads are enqueued on a worker thread, then polled each
 * second on the main-thread handler until they finish.
 */
package com.ixririx.pruksa.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.TouchImageView;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewImageVideoViewPagerActivity extends AppCompatActivity {

    private String logTag = "ViewImageVideoViewPagerActivity";

    ArrayList<HashMap<String,Object>> attachments = new ArrayList<HashMap<String,Object>>();
    /**
     * One entry per attachment with a usable file, in list order: true for a document, false for
     * an image or video. Entries whose file is empty or "null" add no flag, so indexes here count
     * only those entries.
     */
    ArrayList<Boolean> documentFlags = new ArrayList<>();

    Bitmap loadedBitmap =  null;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private Bitmap placeholderBitmap = null;
    private TextView pageIndicator;
    private ViewPager viewPager;
    private MyViewPagerAdapter pagerAdapter;
    /**
     * Page view and its VideoView for currentPosition, looked up again on every scroll callback
     * rather than kept in step with the pager.
     */
    private View currentView;
    private VideoView currentVideoView;

    Toolbar toolbar;
    private String attachmentListJson = "";
    private int attachmentPosition = 0;
    private String attachmentCategory = "";
    /**
     * Pager index to open first: attachmentPosition minus the documents flagged before it,
     * computed in onCreate; stays 0 for categories other than progress, remark and report.
     */
    private int currentIndex = 0;
    /**
     * Index of the selected page, set in onPageSelected; while a swipe is under way it still names
     * the page being left.
     */
    private int currentPosition = 0;
    private MediaController mediaController;
    /**
     * Set while a swipe starts from a video page so the controller is shown once the pager
     * settles; it is cleared only after a video page shows it.
     */
    private boolean pendingControllerShow = false;

    private String username;
    private String companyName;
    private String userType;
    private String androidId;
    private String companyLogo;
    private String token;
    private String userId;
    private String userPhoto;
    private String userGender;
    /**
     * Created with the activity on the main thread, so the download poll runs there and may show
     * toasts; onDestroy clears it.
     */
    private Handler handler = new Handler();
    /**
     * Latest download status poll; each run reposts itself while the download is pending, paused
     * or running.
     */
    private Runnable downloadPollTask = null;

    /**
     * Pauses the video on the page being left and shows a fresh media controller when the pager
     * comes to rest on a video. Each callback finds the current page by its "pos" tag, which
     * relies on the offscreen limit set in onCreate keeping every page attached.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

            Log.d(logTag,"state: "+state);
            // Finds the page by the tag set in instantiateItem; a new controller replaces the
            // previous one on every state change and stays hidden unless the checks below show it.
            currentView = viewPager.findViewWithTag("pos" + currentPosition);
            currentVideoView = (VideoView)currentView.findViewById(R.id.vv_full_screen);
            mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);
            currentVideoView.setMediaController(mediaController);
            mediaController.hide();

            // state 0: the pager is idle
            if(state==ViewPager.SCROLL_STATE_IDLE && pendingControllerShow){
                // By the time the pager is idle, onPageSelected has moved currentPosition to the
                // new page, so this checks the page now shown.
                if(attachments.get(currentPosition).get("filetype").equals("video")) {
                    Log.d(logTag, "isshowing: " + mediaController.isShowing());
                    if (!mediaController.isShowing()) {
                        Log.d(logTag, "hereeh");
                        mediaController.show();
                    }
                    pendingControllerShow = false;
                }else{
                    mediaController.hide();
                }
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Runs repeatedly during a swipe while currentPosition still names the starting page,
            // so that page's video is paused if it is playing.
            currentView = viewPager.findViewWithTag("pos" + currentPosition);
            currentVideoView = (VideoView)currentView.findViewById(R.id.vv_full_screen);
            mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);
            Log.d(logTag,"isplaying: "+currentVideoView.isPlaying()+" "+currentPosition);
            mediaController.hide();
            if (currentVideoView.isPlaying()) {
                currentVideoView.pause();
            }

            Log.d(logTag,"pos: "+position);
            // Arms the idle check in onPageScrollStateChanged only when the page being left is a
            // video.
            pendingControllerShow = attachments.get(currentPosition).get("filetype").equals("video")?true:false;
        }

        @Override
        public void onPageSelected(int position) {

            // One-based page over the total, e.g. position 2 of 5 shows "3 / 5"; the save action
            // parses this text back into an index.
            pageIndicator.setText((position+1)+" / "+attachments.size());
            currentPosition = position;
            Log.d(logTag,"onpagescrollposition: "+currentPosition);
        }
    };
    JSONArray attachmentList;
    private String attachmentId;
    private String attachmentType;
    private String attachmentName;
    private String attachmentFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video_viewpager);
        CommonUtilities.setOrientationByScreenSize(this);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        pageIndicator = (TextView)findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // get user data from session
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        viewPager = (ViewPager)findViewById(R.id.inside_view_pager);
        // The launching intent is expected to carry attachment_list, attachment_position and
        // attachment_category extras.
        attachmentListJson = getIntent().getExtras().getString("attachment_list");
        attachmentPosition = getIntent().getExtras().getInt("attachment_position");
        attachmentCategory = getIntent().getExtras().getString("attachment_category");
        Log.d(logTag,"attachlist: "+attachmentListJson);

        try {
            // A JSONException ends the loop, leaving attachments and documentFlags with the
            // entries parsed before it.
            attachmentList = new JSONArray(attachmentListJson);
            for(int i=0;i<attachmentList.length();i++){
                // Each entry needs attachmentid, attachmenttype, attachmentname and attachment
                // keys; getString throws if one is missing.
                JSONObject childJSONObject = attachmentList.getJSONObject(i);
                attachmentId = childJSONObject.getString("attachmentid");
                attachmentType = childJSONObject.getString("attachmenttype");
                attachmentName = childJSONObject.getString("attachmentname");
                attachmentFile = childJSONObject.getString("attachment");
                HashMap<String, Object> item = new HashMap<String,Object>();
                item.put("attachmentid",attachmentId);
                item.put("attachmenttype",attachmentType);
                item.put("attachmentname",attachmentName);
                item.put("attachmentfile",attachmentFile);
                // Entries with an empty or "null" file get no filetype and no flag, so the check
                // below drops them.
                if(!attachmentFile.equals("null") && !attachmentFile.equals("")){

                    // Type is matched case-insensitively against the names listed here, "pneg"
                    // included as written.
                    if(attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg")
                            || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")){

                        // Loads the image synchronously and stores the bitmap in the item; the
                        // pager itself loads each image from its URL with Glide.
                        loadedBitmap = imageLoader.loadImageSync(attachmentFile);
                        item.put("filetype","image");
                        item.put("attachment",loadedBitmap);
                        this.documentFlags.add(false);
                    }else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv")
                            || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov")
                            || attachmentType.equalsIgnoreCase("mp4")){
                        item.put("filetype","video");
                        item.put("attachment",null);
                        this.documentFlags.add(false);
                    }else{
                        // Any other type counts as a document: flagged true and kept out of the
                        // pager.
                        item.put("filetype","document");
                        item.put("attachment",null);
                        this.documentFlags.add(true);
                    }

                }

                // Only images and videos enter attachments, so pager indexes differ from list
                // indexes whenever documents or empty entries come earlier.
                if("image".equals(item.get("filetype")) || "video".equals(item.get("filetype")))
                {
                    attachments.add(item);
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(logTag,e.getMessage());
        }

        //if user opens from progress module manual log, start position will be different since only images and videos will be shown
        if(attachmentCategory.equalsIgnoreCase("progress") || attachmentCategory.equalsIgnoreCase("remark")){

            currentIndex = attachmentPosition;
            for(int i=0;i<this.documentFlags.size();i++){
                if(this.documentFlags.get(i)){
                    // Each document flag before the chosen item moves the index back by one: with
                    // flags [false, true, false] and attachmentPosition 2 the index
                    // becomes 1.
                    currentIndex = attachmentPosition>i?currentIndex-1:currentIndex;
                }
            }
        }else if(attachmentCategory.equalsIgnoreCase("report")){

            currentIndex = attachmentPosition;
            for(int i=0;i<this.documentFlags.size();i++){
                // For "report" every document before the chosen item moves the index back by
                // one, anything else leaves it, e.g. flags [true, false] with position 1 give 0.
                currentIndex = this.documentFlags.get(i)?attachmentPosition>i?currentIndex-1:currentIndex:currentIndex;
            }
        }

        pagerAdapter = new MyViewPagerAdapter(this, attachments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps every page instantiated so findViewWithTag in the listener can always find the
        // current page.
        viewPager.setOffscreenPageLimit(attachments.size());
        // false jumps straight to the start page without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);
        pagerAdapter.notifyDataSetChanged();
        // Written directly so the indicator is right even when setCurrentItem does not change the
        // page, as with index 0.
        pageIndicator.setText(currentIndex+1+" / "+attachments.size());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_image_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(logTag,"id: "+item.getItemId());
        HashMap<String, String> attachment;
        switch(item.getItemId()){
            case R.id.action_savetogallery:

                //subtract one because in the viewpager position starts at zero
                int currentPosition = Integer.parseInt(pageIndicator.getText().toString().split("/")[0].trim())-1;
                attachment = new HashMap<>();
                attachment.put("attachmentFile",(String)this.attachments.get(currentPosition).get("attachmentfile"));
                attachment.put("attachmentName",(String)this.attachments.get(currentPosition).get("attachmentname"));
                // The label fills the success toast, here giving "File saved to Gallery->pruksa".
                downloadAttachment(attachment,"File");
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }



    }
    /**
     * Saves fileUrl as fileName under the public DCIM/pruksa folder through the download manager,
     * then checks the job's status once a second on the handler. Enqueueing runs on a new thread,
     * while the polling runs on the handler's main thread. Success shows a toast built from label;
     * failure stops polling with no message. Errors while enqueueing are only logged.
     */
    public void downloadAttachment(HashMap<String, String> attachmentInfo, final String label){

        final String fileUrl = attachmentInfo.get("attachmentFile");
        final String fileName = attachmentInfo.get("attachmentName");

        final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM+"/pruksa").getPath() + File.separator +fileName;
        final File file = new File(path);
        Log.d(logTag,"path: "+path+" "+fileUrl);

        try{
            Toast.makeText(this,"Downloading...",Toast.LENGTH_SHORT).show();
            Thread thread = new Thread(){
                public void run(){

                    try{
                        // Creates DCIM/pruksa if absent so the download destination below exists.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM+"/pruksa").mkdirs();
                        final DownloadManager systemService = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(fileUrl.replace(" ", "%20")); // to prevent IllegalArgumentException
                        DownloadManager.Request request = new DownloadManager.Request(uri)
                                .setTitle(fileName)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/pruksa", fileName)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The returned id is the only link to this job; each poll filters on it.
                        final long downloadId = systemService.enqueue(request);
                        downloadPollTask = new Runnable() {
                            @Override
                            public void run() {
                                // Filters on every status the switch handles, so the cursor
                                // returns the job row in any of those states.
                                DownloadManager.Query query = new DownloadManager.Query()
                                        .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)
                                        .setFilterById(downloadId);
                                Cursor c = systemService.query(query);
                                // An empty cursor ends polling, since nothing then reposts the
                                // task.
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    switch (c.getInt(columnIndex)) {
                                        case DownloadManager.STATUS_PAUSED:
                                        case DownloadManager.STATUS_PENDING:
                                        case DownloadManager.STATUS_RUNNING:
                                            // Checks again in one second; the chain continues only
                                            // through this repost.
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_SUCCESSFUL:

                                            Toast.makeText(ViewImageVideoViewPagerActivity.this,label+" saved to Gallery->pruksa", Toast.LENGTH_SHORT).show();
                                            // Drops any queued copy of this task so no further
                                            // poll runs.
                                            handler.removeCallbacks(this);
                                            break;
                                        case DownloadManager.STATUS_FAILED:
                                            handler.removeCallbacks(this);
                                            break;
                                    }
                                }
                                c.close();
                            }
                        };

                        handler.postDelayed(downloadPollTask, 1000);
                    }catch(Exception e){
                        Log.d(logTag,"Error: "+e);
                    }


                }
            };
            thread.start();
        }catch(Exception e){
            Log.e("ERROR", "Error -> " + e.getMessage());

        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Removes every queued poll so none runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the progress bar and placeholder over the video until the player is prepared, binds
     * the controller and sets the URI. Errors while setting up are logged, and the prepared
     * listener is still attached afterwards.
     */
    public void prepareVideo(final VideoView videoView, String videoUrl, final ProgressBar progressBar
            , final ImageView placeholderView, final LinearLayout videoPlay, MediaController mediaController){
        progressBar.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.VISIBLE);
        videoPlay.setVisibility(View.GONE);

        try {
            mediaController.setAnchorView(videoView);
            mediaController.hide();
            Uri video = Uri.parse(videoUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();


        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hide the progress bar and placeholder and show the first frame
                try {

                    progressBar.setVisibility(View.GONE);
                    placeholderView.setVisibility(View.GONE);
                    // Seeks 100 ms in so the paused VideoView draws a frame instead of staying
                    // blank.
                    videoView.seekTo(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Builds one page per item of the shared attachments list; each page is inflated fresh and
     * returned as its own key object.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;
        private ArrayList<HashMap<String,Object>> items;

        public MyViewPagerAdapter(Context context,ArrayList<HashMap<String,Object>> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {

            // Keeps the default, POSITION_UNCHANGED, so notifyDataSetChanged leaves existing pages
            // in place.
            return super.getItemPosition(object);

        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {


            inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);


            // Inflated without a parent and added to container below; the layout holds both an
            // image view and a video view, and the branches below hide the one not needed.
            View itemView = inflater.inflate(R.layout.view_pager_image_video2, null);
            final VideoView videoView = (VideoView) itemView.findViewById(R.id.vv_full_screen);
            final ImageView imageFullScreen = (TouchImageView) itemView.findViewById(R.id.img_full_screen);;
            final ImageView placeholderView = (ImageView) itemView.findViewById(R.id.img_video_bg);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.pBar);
            final LinearLayout videoPlay = (LinearLayout) itemView.findViewById(R.id.ll_video_play);
            // Each page gets its own controller for prepareVideo; the page change listener later
            // sets new ones on the video view.
            final MediaController mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);
            // Lets the page change listener find this page from its index.
            itemView.setTag("pos"+position);

            Bitmap bm = (Bitmap)this.items.get(position).get("attachment");
            String fileType = (String)this.items.get(position).get("filetype");
            String filePath2 = (String) this.items.get(position).get("attachmentfile");

            if(fileType.equalsIgnoreCase("image")) {

                videoView.setVisibility(View.GONE);
                imageFullScreen.setVisibility(View.VISIBLE);
                DrawableTypeRequest request = Glide.with(context).load(filePath2);
                // Shows a half-size thumbnail first, cross-fades to the full image and caches both
                // source and resized data on disk.
                request.thumbnail(0.5f);
                request.crossFade();
                request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                request.into(imageFullScreen);

            }else if(fileType.equalsIgnoreCase("video")) {

                imageFullScreen.setVisibility(View.GONE);
                prepareVideo(videoView,filePath2,progressBar,placeholderView,videoPlay,mediaController);
            }

            container.addView(itemView);

            return itemView;

        }




        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {

            // Pages are their own key objects, so identity comparison matches a view to its page.
            return v == obj;

        }


    }

}
