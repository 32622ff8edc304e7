/*
 * Takes a camera photo for the ID type given in the "selectIDType" extra and lets the user mark
 * two crop areas on it, saving the corner points of each to SharedPreferences. onCreate starts the
 * camera. onActivityResult finds the photo by its timestamped file name, decodes and rotates it
 * into the CropImageView, saves a copy under pruksa/default and deletes the camera's file. The
 * submit button works in two steps, chosen by its label. On "next" the first area's points are
 * stored and the view shows the cropped image. On "submit" the second area's points, an update
 * flag and the time are stored, and a success dialog closes the screen. photoTime links a camera
 * request to its result and is kept across recreation.
 */
package com.ixririx.pruksa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.ExifUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OCRCropActivity extends AppCompatActivity{

    private AlertDialog successDialog;
    private ImageView photoView;
    private Button recaptureButton;
    private Button submitButton;
    /**
     * photoBitmap is the image shown in the crop view and written to disk. decodedBitmap is the
     * full-size decode of the camera file, and exifCorrectedBitmap is that bitmap after
     * ExifUtils.rotateBitmap.
     */
    Bitmap photoBitmap, decodedBitmap, exifCorrectedBitmap;
    /**
     * Set by the "next" step. If it is non-null when a new photo arrives, the button goes back to
     * the first step.
     */
    Bitmap croppedBitmap;
    /**
     * Result of the "submit" step. It is cut from the already-cropped image shown in the view.
     */
    Bitmap headCroppedBitmap;
    TextView locationText;
    CropImageView cropImageView;
    /**
     * Timestamp in the camera file's name, as "yyyyMMddHHmmss". Empty means no capture is pending,
     * and onCreate then starts the camera.
     */
    private String photoTime ="";
    private String pendingText ="";
    private String cropStatusText ="";
    private String photoStatusText ="";
    /**
     * Expected to be "LICENSE", "IC" or "PASSPORT". For any other value neither step stores
     * points. It stays null when the extra cannot be read.
     */
    private String idType;
    private AccountSettingManager accountSettingManager;
    /**
     * The app-wide "iNeighbourAppPref" file, opened in onCreate. The update flag and last-updated
     * time go here.
     */
    private SharedPreferences appPreferences;

    private void bindViews(){
        photoView = (ImageView) findViewById(R.id.iv_photo);
        recaptureButton = (Button) findViewById(R.id.btn_recapture);
        submitButton = (Button) findViewById(R.id.btn_submit);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        locationText = (TextView) findViewById(R.id.tv_location);

    }

    /**
     * Built non-cancelable, so back does not close it. Only its OK button dismisses it, and that
     * also finishes the activity and ends the crop flow.
     */
    private void showSuccessDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        Button buttonOk = (Button) view.findViewById(R.id.btn_ok);
        TextView message  =(TextView) view.findViewById(R.id.tv_msg);



        // The rounded dialog and button backgrounds are set only on API 21 and up. Older versions
        // keep the layout's defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }


        // If setting the icon or text fails, the error is logged and the dialog still shows with
        // whatever the layout holds.
        try{
            icon.setImageResource(R.drawable.dialog_icon_thick);
            message.setText(getResources().getString(R.string.txt_configuration_setting_saved));
            buttonOk.setText(getResources().getString(R.string.txt_action_ok));
        }catch(Exception e){
            Log.e("OCRCropActivity",""+e.getMessage());
        }



        successDialog = dialogBuilder.create();
        // A transparent window background lets only the layout's own background show.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        // Setting the listener after show() still works because the button belongs to the inflated
        // view the dialog uses.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * The camera app writes a full-size photo to img_<photoTime>.jpg in the external storage root.
     * The file is passed as a FileProvider content URI under the authority
     * "com.ixririx.pruksa.provider". Request code 1 is the value onActivityResult checks for.
     */
    private void launchCamera(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name has one-second resolution. Example: a capture at 14:05:09 gets a name ending in
        // "140509", and two captures in the same second share it.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
        Log.d("OCRCropActivity", "photoTime : "+photoTime);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                OCRCropActivity.this,
                "com.ixririx.pruksa.provider", new File(
                        android.os.Environment.getExternalStorageDirectory(), "img_" + photoTime+".jpg")));

        startActivityForResult(cameraIntent, 1);



    }

    /**
     * inSampleSize n decodes 1/n of the width and the height. Examples for a 4000x3000 photo: dpi
     * 240 gives 1 (full size), dpi 320 gives 4 (1000x750), and dpi 480 gives 2 (2000x1500).
     * Because of the first test, dpi 265 gets 1, so the middle branch only covers 266 to 340.
     * Returns null if decoding throws. BitmapFactory also returns null for a file it cannot
     * decode.
     */
    private Bitmap decodeSampledBitmap(String path){
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();


            int dpi = getResources().getDisplayMetrics().densityDpi;
            Log.d("OCRCropActivity", "what Dpi? : " + dpi);
            if(dpi<=265){
                options.inSampleSize = 1;
            }else if(dpi >=265 && dpi<=340){
                options.inSampleSize =4;
            }else{
                options.inSampleSize =2;
            }

            return BitmapFactory.decodeFile(path, options);

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Width and height swap, e.g. 1000x750 becomes 750x1000. The filter flag smooths the
     * resampling.
     */
    private Bitmap rotateBitmap90(Bitmap sourceBitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),matrix,true);
        return rotatedBitmap;

    }

    private void setListeners(){
        recaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new capture gets a new photoTime, and its result replaces the photo in the
                // view.
                launchCamera();
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's label chooses the step. "next" is compared after trimming, and
                // "submit" is compared to getText() directly.
                if(submitButton.getText().toString().trim().equals(getString(R.string.txt_next))){

                    SharedPreferences sharedpreferences = null;
                    SharedPreferences.Editor editor = null;

                    if(idType.equals("LICENSE")){

                        // The eight values are read in array order and stored under the key, then
                        // key1 to key7. The same order is used for each ID type in both steps.
                        float[] points = cropImageView.getCropPoints();

                        float  topLeftx = points [0];
                        float topLefty = points [1];
                        float topRightx = points [2];
                        float topRighty = points [3];
                        float bottomRightx = points [4];
                        float bottomRighty = points [5];
                        float bottomLeftx = points [6];
                        float bottomLefty = points [7];

                        croppedBitmap = cropImageView.getCroppedImage();
                        // Showing the cropped image means the second crop is made inside the
                        // first. Its points are therefore relative to this cropped bitmap, not to
                        // the original photo.
                        cropImageView.setImageBitmap(croppedBitmap);
                        // Each ID type has its own preference file, so crops for different types
                        // do not overwrite each other.
                        sharedpreferences =  getSharedPreferences("sharedPrefLicense",
                                Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.putFloat("image_license",topLeftx);
                        editor.putFloat("image_license1",topLefty);
                        editor.putFloat("image_license2",topRightx);
                        editor.putFloat("image_license3",topRighty);
                        editor.putFloat("image_license4",bottomRightx);
                        editor.putFloat("image_license5",bottomRighty);
                        editor.putFloat("image_license6",bottomLeftx);
                        editor.putFloat("image_license7",bottomLefty);
                        // commit() writes synchronously, so the points are saved before the label
                        // moves on to the next step.
                        editor.commit();



                    }else if(idType.equals("IC")){

                        float[] points = cropImageView.getCropPoints();

                        float  topLeftx = points [0];
                        float topLefty = points [1];
                        float topRightx = points [2];
                        float topRighty = points [3];
                        float bottomRightx = points [4];
                        float bottomRighty = points [5];
                        float bottomLeftx = points [6];
                        float bottomLefty = points [7];

                        croppedBitmap = cropImageView.getCroppedImage();
                        cropImageView.setImageBitmap(croppedBitmap);

                        sharedpreferences =  getSharedPreferences("sharedPrefIc",
                                Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.putFloat("image_ic",topLeftx);
                        editor.putFloat("image_ic1",topLefty);
                        editor.putFloat("image_ic2",topRightx);
                        editor.putFloat("image_ic3",topRighty);
                        editor.putFloat("image_ic4",bottomRightx);
                        editor.putFloat("image_ic5",bottomRighty);
                        editor.putFloat("image_ic6",bottomLeftx);
                        editor.putFloat("image_ic7",bottomLefty);
                        editor.commit();




                    }else if(idType.equals("PASSPORT")){

                        float[] points = cropImageView.getCropPoints();

                        float  topLeftx = points [0];
                        float topLefty = points [1];
                        float topRightx = points [2];
                        float topRighty = points [3];
                        float bottomRightx = points [4];
                        float bottomRighty = points [5];
                        float bottomLeftx = points [6];
                        float bottomLefty = points [7];

                        croppedBitmap = cropImageView.getCroppedImage();
                        cropImageView.setImageBitmap(croppedBitmap);
                        sharedpreferences =  getSharedPreferences("sharedPrefPassport",
                                Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.putFloat("image_passport",topLeftx);
                        editor.putFloat("image_passport1",topLefty);
                        editor.putFloat("image_passport2",topRightx);
                        editor.putFloat("image_passport3",topRighty);
                        editor.putFloat("image_passport4",bottomRightx);
                        editor.putFloat("image_passport5",bottomRighty);
                        editor.putFloat("image_passport6",bottomLeftx);
                        editor.putFloat("image_passport7",bottomLefty);
                        editor.commit();



                    }

                    // After the label changes, the next tap takes the "submit" branch.
                    submitButton.setText(R.string.txt_submit);
                    locationText.setText(R.string.txt_drag_and_drop_for_cropping2);


                    if(accountSettingManager == null){
                        accountSettingManager = new AccountSettingManager(getApplicationContext());
                    }
                }else if(submitButton.getText().equals(getString(R.string.txt_submit))){
                    SharedPreferences sharedpreferences = null;
                    SharedPreferences.Editor editor = null;

                    if(idType.equals("LICENSE")){

                        float[] points = cropImageView.getCropPoints();

                        float  topLeftx = points [0];
                        float topLefty = points [1];
                        float topRightx = points [2];
                        float topRighty = points [3];
                        float bottomRightx = points [4];
                        float bottomRighty = points [5];
                        float bottomLeftx = points [6];
                        float bottomLefty = points [7];

                        // The second crop is only kept in the field. The view keeps showing the
                        // first crop.
                        headCroppedBitmap = cropImageView.getCroppedImage();

                        // These "shareCrop..." files hold the second area's points, separate from
                        // the first step's "sharedPref..." files.
                        sharedpreferences =  getSharedPreferences("shareCropPrefLicense",
                                Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.putFloat("image_head_license",topLeftx);
                        editor.putFloat("image_head_license1",topLefty);
                        editor.putFloat("image_head_license2",topRightx);
                        editor.putFloat("image_head_license3",topRighty);
                        editor.putFloat("image_head_license4",bottomRightx);
                        editor.putFloat("image_head_license5",bottomRighty);
                        editor.putFloat("image_head_license6",bottomLeftx);
                        editor.putFloat("image_head_license7",bottomLefty);
                        editor.commit();
                    }else if(idType.equals("IC")){

                        float[] points = cropImageView.getCropPoints();

                        float  topLeftx = points [0];
                        float topLefty = points [1];
                        float topRightx = points [2];
                        float topRighty = points [3];
                        float bottomRightx = points [4];
                        float bottomRighty = points [5];
                        float bottomLeftx = points [6];
                        float bottomLefty = points [7];

                        headCroppedBitmap = cropImageView.getCroppedImage();

                        sharedpreferences =  getSharedPreferences("shareCropPrefIc",
                                Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.putFloat("image_head_ic",topLeftx);
                        editor.putFloat("image_head_ic1",topLefty);
                        editor.putFloat("image_head_ic2",topRightx);
                        editor.putFloat("image_head_ic3",topRighty);
                        editor.putFloat("image_head_ic4",bottomRightx);
                        editor.putFloat("image_head_ic5",bottomRighty);
                        editor.putFloat("image_head_ic6",bottomLeftx);
                        editor.putFloat("image_head_ic7",bottomLefty);
                        editor.commit();




                    }else if(idType.equals("PASSPORT")){

                        float[] points = cropImageView.getCropPoints();

                        float  topLeftx = points [0];
                        float topLefty = points [1];
                        float topRightx = points [2];
                        float topRighty = points [3];
                        float bottomRightx = points [4];
                        float bottomRighty = points [5];
                        float bottomLeftx = points [6];
                        float bottomLefty = points [7];

                        headCroppedBitmap = cropImageView.getCroppedImage();

                        sharedpreferences =  getSharedPreferences("shareCropPrefPassport",
                                Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();

                        editor.putFloat("image_head_passport",topLeftx);
                        editor.putFloat("image_head_passport1",topLefty);
                        editor.putFloat("image_head_passport2",topRightx);
                        editor.putFloat("image_head_passport3",topRighty);
                        editor.putFloat("image_head_passport4",bottomRightx);
                        editor.putFloat("image_head_passport5",bottomRighty);
                        editor.putFloat("image_head_passport6",bottomLeftx);
                        editor.putFloat("image_head_passport7",bottomLefty);
                        editor.commit();



                    }

                    // The pattern gives day, short month name, year, then 12-hour time with an
                    // AM/PM marker, in the default locale.
                    Date currentDate = Calendar.getInstance().getTime();
                    String lastUpdatedText = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a").format(currentDate);

                    // These are two separate asynchronous apply() calls. "Y" marks the crop
                    // setting as updated.
                    appPreferences.edit().putString("ocrCropSettingIsUpdated", "Y").apply();
                    appPreferences.edit().putString("ocrLastUpdatedDateTime", lastUpdatedText).apply();
                    // The activity finishes only when the dialog's OK button is pressed.
                    showSuccessDialog();

                }
            }
        });


    }

    /**
     * If the intent has no extras bundle, getExtras() returns null and the call throws inside the
     * try. The error is only printed, and idType stays null.
     */
    private void readIntentExtras(){
        Intent intent = getIntent();
        if(intent != null){
            try{

                idType = intent.getExtras().getString("selectIDType");
            }catch(Exception e){

                e.printStackTrace();
            }

        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                // Looks for the exact file name in the storage root's listing. If there is no
                // listing or no match, imgFile stays the directory, decoding gives null, and the
                // outer catch stops the rest of the handling.
                File f = new File(android.os.Environment.getExternalStorageDirectory().toString());
                // Falls back to the storage directory itself when the photo is not found
                File imgFile = f;
                File[] files = f.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + photoTime + ".jpg")) {
                        imgFile = temp;
                        break;
                    }
                }
                // Cleared as soon as the result is handled, so saved state no longer marks a
                // capture as pending.
                photoTime = "";

                try {

                    BitmapFactory.Options bo = new BitmapFactory.Options();

                    // Default options decode the whole photo at full size.
                    decodedBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bo);
                    Log.d("OCRCropActivity", "width: " + decodedBitmap.getWidth() + "\nheight: "
                            + decodedBitmap.getHeight());

                    exifCorrectedBitmap = ExifUtils.rotateBitmap(imgFile.getAbsolutePath(), decodedBitmap);
                    Log.d("OCRCropActivity", "(after exif) width: " + exifCorrectedBitmap.getWidth()
                            + "\nheight: " + exifCorrectedBitmap.getHeight());

                    // The displayed image is decoded again with density-based sampling, then
                    // always turned 90 degrees, whatever its EXIF orientation.
                    photoBitmap = rotateBitmap90(decodeSampledBitmap(imgFile.getAbsolutePath()));

                    cropImageView.setImageBitmap(photoBitmap);


                    // The copy is written into pruksa/default. If that folder is missing, the
                    // stream cannot be opened, and the error is only printed.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "pruksa" + File.separator +"default";

                    // Delete Camera taken photo
                    imgFile.delete();

                    OutputStream fOut = null;
                    // The copy is named by the current epoch milliseconds, so each capture gets a
                    // new file.
                    Long dateImage = System.currentTimeMillis();
                    File file = new File(path, dateImage + ".jpg");

                    try {
                        fOut = new FileOutputStream(file);
                        // Saved as JPEG at quality 100, from the sampled and rotated bitmap.
                        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After a first crop, a new photo sends the button back to "next", so both
                    // crops are redone on the new image. On the first capture croppedBitmap is
                    // null, so the label stays as the layout set it.
                    if(croppedBitmap != null){
                        submitButton.setText(this.getResources().getString(R.string.txt_next));

                        locationText.setText(R.string.txt_drag_and_drop_for_cropping1);

                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened first, since the submit step writes to it.
        appPreferences = getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_ocr_crop);

        CommonUtilities.setOrientationByScreenSize(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();

            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
        }

        // The views must be bound before setListeners, which attaches listeners to the button
        // fields.
        bindViews();
        setListeners();
        readIntentExtras();
        // idType is read before the camera opens, because the button handlers depend on it after
        // capture.
        // A recreated activity keeps waiting for a pending capture; otherwise the camera opens.
        photoTime = savedInstanceState == null ? "" : savedInstanceState.getString("photoTime", "");
        if(photoTime.isEmpty()){
            launchCamera();
        }
        Log.d("OCRCropActivity", "onCreate: "+submitButton.getText().toString().trim());


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dropping the saved state means a recreated activity restores no view state. Only
        // photoTime of a pending capture is kept, so its result is still found after recreation.
        outState.clear();
        outState.putString("photoTime", photoTime);
    }


}
