package com.ixririx.pruksa.merchant;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.iMerchantWebService;

import java.util.HashMap;

/**
 * Rates and reviews the store in the extra "id" (updateReview on the merchant web service). Submit
 * is enabled once a star is chosen.
 */
public class ActivityReview extends AppCompatActivity {

    private String storeId;
    private RatingBar ratingBar;
    private EditText reviewField;
    private Button submitButton;
    AlertDialogManager alertDialogManager = new AlertDialogManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_action_navigation_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        storeId = getIntent().getStringExtra("id");
        ratingBar = (RatingBar) findViewById(R.id.rb_review);
        reviewField = (EditText) findViewById(R.id.edt_review);
        submitButton = (Button) findViewById(R.id.btn_submit);

        ratingBar.setStepSize(1.0f);
        submitButton.setEnabled(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                submitButton.setEnabled(rating >= 1);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new ConnectionDetector(ActivityReview.this).isConnected()) {
                    CommonUtilities.showProgressDialog(ActivityReview.this, getString(R.string.loading_progress));
                    new UpdateReviewTask((int) ratingBar.getRating(), reviewField.getText().toString()).execute();
                } else {
                    alertDialogManager.showMessageDialog(ActivityReview.this, getString(R.string.lost_connection_to_host),
                            getString(R.string.no_internet_connection), false);
                }
            }
        });
    }

    private class UpdateReviewTask extends AsyncTask<Void, Void, Boolean> {

        iMerchantWebService webService = new iMerchantWebService();
        private final int rating;
        private final String review;
        private String error = "";

        UpdateReviewTask(int rating, String review) {
            this.rating = rating;
            this.review = review;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "updateReview");
            requestParams.put("iStoreId", storeId);
            requestParams.put("iRating", String.valueOf(rating));
            requestParams.put("sReview", review);
            HashMap<String, Object> responseMap = webService.sendRequest(requestParams);
            Log.d("RESPONSE", String.valueOf(responseMap));
            error = String.valueOf(responseMap.get("error"));
            return Boolean.parseBoolean(responseMap.get("success").toString());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            if (success) {
                CommonUtilities.showMessageDialog(ActivityReview.this, getString(R.string.txt_rating_successfully_added), true);
            } else {
                alertDialogManager.showMessageDialog(ActivityReview.this, getString(R.string.failed), error, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
