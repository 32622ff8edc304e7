/*
 * Encodes the "TrackingNo" extra as a QR code bitmap through QRCodeEncoder and puts it in the
 * preview image, with a button that closes the screen. Encoding happens once, on the main thread,
 * during onCreate.
 */
package com.ixririx.pruksa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.qrcode.QRCodeEncoder;
import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Shows a visit's QR pass (extra "TrackingNo") full screen, as the visit lists show it in the image
 * preview dialog.
 */
public class ShowQRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtilities.setOrientationByScreenSize(this);
        setContentView(R.layout.dialog_image_preview);

        ImageView qrImage = (ImageView) findViewById(R.id.iv_preview_image);
        Button closeButton = (Button) findViewById(R.id.btnIvClose);

        String trackingNo = getIntent().getStringExtra("TrackingNo");
        // The tracking number becomes the QR payload, passed together with the text type and the
        // QR_CODE format name.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(trackingNo, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        try {
            qrImage.setImageBitmap(qrCodeEncoder.encodeAsBitmap());
        } catch (WriterException e) {
            Log.e("ShowQRActivity", "" + e.getMessage());
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
