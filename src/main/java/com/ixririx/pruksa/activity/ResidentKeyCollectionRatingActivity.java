package com.ixririx.pruksa.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionRatingFragment;
import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Hosts ResidentKeyCollectionRatingFragment for the key-collection booking in "type_id" when the
 * rating is asked from a push message or a pending rating; the fragment closes this screen when done.
 */
public class ResidentKeyCollectionRatingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.setOrientationByScreenSize(this);
        setContentView(R.layout.activity_rate_review);
        Log.d("ResidentKeyCollectionRatingActivity", "from: " + getIntent().getStringExtra("fragment_from"));

        if (savedInstanceState == null) {
            Fragment fragment = new ResidentKeyCollectionRatingFragment();
            Bundle args = new Bundle();
            args.putString("fragment_from", "ResidentKeyCollectionRatingActivity");
            args.putString("iBookingId", getIntent().getStringExtra("type_id"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
    }
}
