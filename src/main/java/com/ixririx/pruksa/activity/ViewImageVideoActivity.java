/*
 * Reads the attachment URL and name from the intent, shows the name in the toolbar, and picks the
 * video or image view from "formatType". Any value other than "video", compared without case,
 * takes the image path, and so does a missing extra. The toolbar's up arrow acts as back, and the
 * save action queues a download of the same URL. The two fields are set once in onCreate and read
 * later by saveToGallery.
 */
package com.ixririx.pruksa.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.TouchImageView;
import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Shows one attachment full screen: an image with pinch zoom or a video with playback controls
 * (extra "formatType" = "image" or "video"). The menu saves it to DCIM/pruksa, as the attachment
 * pagers do.
 */
public class ViewImageVideoActivity extends AppCompatActivity {

    private String logTag = "ViewImageVideoActivity";
    /**
     * Remote URL of the attachment, used both to display it and as the download source.
     */
    private String attachmentFile;
    private String attachmentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.setOrientationByScreenSize(this);
        setContentView(R.layout.activity_view_image_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        attachmentFile = getIntent().getStringExtra("attachmentFile");
        attachmentName = getIntent().getStringExtra("attachmentName");
        titleText.setText(attachmentName);

        TouchImageView imageView = (TouchImageView) findViewById(R.id.img_full_screen);
        final VideoView videoView = (VideoView) findViewById(R.id.vv_full_screen);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pBar);

        // Calling equalsIgnoreCase on the literal tolerates a null extra, which simply selects the
        // image branch.
        if ("video".equalsIgnoreCase(getIntent().getStringExtra("formatType"))) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // The spinner stays visible until the player reports the stream is prepared; playback
            // then starts on its own.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    videoView.start();
                }
            });
            // Setting the URI starts preparation, so the listener is registered before this call
            // to catch the prepared event.
            videoView.setVideoURI(Uri.parse(attachmentFile));
        } else {
            videoView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(attachmentFile).into(imageView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_image_menu, menu);
        // Returning true shows the inflated menu with its save action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_savetogallery:
                saveToGallery();
                return true;
            case android.R.id.home:
                // The home button behaves like back and so finishes this screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hands the file to the system DownloadManager; it lands in DCIM/pruksa under its own name.
     */
    private void saveToGallery() {
        try {
            // The folder is created first so that the DCIM/pruksa destination exists. mkdirs
            // returns false when the folder is already there, and that result is ignored.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/pruksa").mkdirs();
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Spaces are percent-encoded because the URL string is parsed as it is. The saved file
            // takes attachmentName, and the system shows a notification when the download
            // completes.
            downloadManager.enqueue(new DownloadManager.Request(Uri.parse(attachmentFile.replace(" ", "%20")))
                    .setTitle(attachmentName)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/pruksa", attachmentName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
            // The toast only confirms queuing; the download runs in the system service after this
            // method returns.
            Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure, such as a null attachment URL, is only logged, and no toast appears.
            Log.e(logTag, "" + e.getMessage());
        }
    }
}
