/*
 * Displays the image at the "url" extra in a zoomable view loaded by Glide, with a button that
 * finishes the screen. finish is overridden so that every way out, the button included, skips the
 * closing animation.
 */
package com.ixririx.pruksa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.TouchImageView;
import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Shows one photo (extra "url") full screen with pinch zoom. Opened and closed without animation,
 * as the visitor screens start it.
 */
public class ShowImageByUrlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.setOrientationByScreenSize(this);
        setContentView(R.layout.activity_show_image_by_url);

        TouchImageView imageView = (TouchImageView) findViewById(R.id.img_full_screen);
        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);

        // Glide loads the image asynchronously and ties the request to this activity's lifecycle,
        // so the request stops if the screen is destroyed first.
        Glide.with(this).load(getIntent().getStringExtra("url")).into(imageView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // This call follows super.finish(); passing 0, 0 suppresses the exit animation.
        overridePendingTransition(0, 0);
    }
}
