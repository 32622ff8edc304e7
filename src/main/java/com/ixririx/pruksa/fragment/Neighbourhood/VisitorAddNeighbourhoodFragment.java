/*
 * Shows a form where a visitor enters a neighbourhood's name, property type, address, city, state
 * and country, can attach a photo, and submits it to the server. The create button checks the
 * fields in a fixed order, then checks the network and that the host can be reached, and then runs
 * VisitorAddNeighbourhoodTask. That task posts the fields through WebService and reads back a logo
 * file name. If the reply is a success and a photo was chosen, UploadTask sends the JPEG under
 * that name as a multipart POST, while a success dialog offers to go to the search screen or open
 * a fresh form. Photos come from the camera or the gallery behind runtime permission prompts,
 * rationale dialogs and trips to the app-settings screen, and their request codes lead back into
 * onRequestPermissionsResult, onActivityResult and onResume.
 */
package com.ixririx.pruksa.fragment.Neighbourhood;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.helper.MultipartEntity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorAddNeighbourhoodFragment extends Fragment {

    /**
     * Raw result of the last WebService call; the background task reads its "success", "data" and
     * "error" keys.
     */
    HashMap<String,Object> responseMap;
    /**
     * Parsed "data" array from a successful response; only its first object is read.
     */
    JSONArray dataArray;
    /**
     * Set on the background thread and read in onPostExecute to choose between the success dialog
     * and the error dialog.
     */
    Boolean requestSucceeded;
    /**
     * The server's "error" text when the request fails; onPostExecute passes it to
     * showMessageDialog.
     */
    String errorMessage;
    SessionManager sessionManager;

    private ScrollView scrollView;
    private Spinner typeSpinner, countrySpinner;
    private TextView titleView;
    private ImageButton backButton;
    private Button createButton;
    private ImageView photoView;
    private EditText nameEdit, addressEdit, cityEdit, stateEdit;
    private LinearLayout rootLayout;
    private AlertDialog dialog;

    /**
     * Field values captured when Create is pressed. logoFileName comes back from the server and
     * names the uploaded photo, and actionName is the sAction sent with each request.
     */
    private String name, address, city, state, country, hasLogo, timestamp, logoFileName, actionName = "addNeighbourhood";
    /**
     * Reused across submissions; each run of the task puts the same eight keys again.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * The "permissionStatus" preferences record, under each permission's name, that a request path
     * was already taken. launchCamera and launchGallery use this to tell a first request from a
     * denial the user asked not to be shown again.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 holds the placeholder entry, and indexes 1 and 2 hold the two selectable types.
     */
    private String[] propertyTypes = null;
    /**
     * companyId comes from the session, fragmentFrom and searchInput come from the arguments, and
     * propertyType is set by the type spinner and stays empty until a real type is picked.
     */
    private String companyId = "", fragmentFrom = "", searchInput, propertyType = "";
    /**
     * The scaled photo to upload. It is non-null only after a camera or gallery result with
     * request code 4 or 5, and it decides the sWithLogo flag.
     */
    private Bitmap photoBitmap = null;
    private Boolean photoSelected = false;
    private String pendingMessage = "";
    private int retryCount = 0;

    /**
     * Read from the arguments only when the fragment is opened from the search screen.
     */
    private String fragmentBefore = "";
    /**
     * Set just before the app-settings screen is opened for camera access, so that onResume can
     * launch the camera when the user comes back with it granted.
     */
    private boolean permissionRequested = false;
    /**
     * Index 0 is the camera permission and index 1 is storage; the methods below check them by
     * index.
     */
    String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public VisitorAddNeighbourhoodFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Open the camera once the permission was granted in the app settings
        if (permissionRequested && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            // Selector 1 opens the camera, and launchImageSource starts the capture with request
            // code 4.
            launchImageSource(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_visitor_add_neighbourhood, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Views are bound before listeners are attached, because setClickListeners uses the fields
        // that bindViews fills.
        bindViews(rootView);
        setClickListeners();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Photos are loaded only from successful results; request codes 101 and 103, from the
        // app-settings screen, are handled only when the result is not RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            // Camera result: the capture was written to temp.jpg in the external storage root, so
            // the file is found there by name.
            if (requestCode == 1 || requestCode == 4) {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                // listFiles returns null when the directory can't be read. The empty array keeps
                // the loop from failing, and f then stays the directory itself.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            btmapOptions);

                    // Scales to the image view's dimension resources, and the int cast truncates
                    // to whole pixels, e.g. 120.6 px becomes 120.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                    // Only code 4 updates the preview and the bitmap to upload; code 1 still saves
                    // a copy below.
                    if (requestCode == 4) {
                        photoView.setImageBitmap(bitmap);
                        photoBitmap = bitmap;

                    }

                    // The scaled copy goes into the default folder under a name made from
                    // System.currentTimeMillis() plus ".jpg".
                    String path = Environment.getExternalStorageDirectory() + File.separator + "i-Neighbour" + File.separator + "default";
                    // The temporary capture is removed once it is decoded; the in-memory bitmap is
                    // what gets saved and shown.
                    f.delete();

                    OutputStream fOut = null;

                    // If this file can't be opened, the FileNotFoundException is only logged and
                    // the preview set above stays in place.
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");

                    try {
                        fOut = new FileOutputStream(file);
                        // The saved copy uses JPEG quality 85; the upload compresses again at 50.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2 || requestCode == 5) {

                // Gallery result: the picked content URI is resolved to a file path through the
                // MediaStore DATA column, then decoded and scaled the same way as a capture.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w("VisitorAddNeighbourhoodFragment", ""+picturePath);

                // As with the camera, only code 5 from launchGallery updates the preview and the
                // bitmap to upload.
                if (requestCode == 5) {
                    photoView.setImageBitmap(bitmap);
                    photoBitmap = bitmap;
                }
            }

            // Marks a photo as chosen for every successful result, including codes that don't set
            // photoBitmap.
            photoSelected = true;
        }else if(requestCode == 101){
            // Cleared so the check in onResume() does not launch the camera again on the same flag.
            permissionRequested = false;
            // Back from the settings screen opened by launchCamera: the camera opens only if the
            // camera permission is now granted; storage is not checked again here.
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(1);

            }
        }else if(requestCode == 103){
            // Back from the settings screen opened by launchGallery: the gallery opens if storage
            // is now granted.
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(2);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Toast toast;
        // Code 102 is the storage-only request from launchGallery; code 100 is the camera request,
        // with or without storage.
        switch (requestCode) {
            case 102:
                // Checks only the first result, which is the single storage permission requested
                // under 102.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImageSource(2);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    TextView customView = new TextView(getActivity());
                    customView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    customView.setTextColor(getResources().getColor(R.color.common_text_color));
                    customView.setTypeface(null, Typeface.BOLD);
                    customView.setTextSize(18);
                    customView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(customView);
                    builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // ALLOW asks again under the same code, so the answer comes back to
                            // this case.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                        }
                    });

                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case 100:
                // An empty result means the request was cancelled
                boolean isPermitted = grantResults.length > 0;
                // Every requested permission must be granted; one denial, e.g. results {GRANTED,
                // DENIED}, sets isPermitted to false.
                for(int i = 0; i < grantResults.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        isPermitted = false;
                        break;
                    }
                }
                if(isPermitted) {
                    launchImageSource(1);
                }else{

                    // The camera rationale comes first; the storage rationale below is shown only
                    // when the camera one is not.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) ) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        TextView customView = new TextView(getActivity());
                        customView.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                        customView.setTextColor(getResources().getColor(R.color.common_text_color));
                        customView.setTypeface(null, Typeface.BOLD);
                        customView.setTextSize(18);
                        customView.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(customView);
                        builder.setMessage("This lets you use your camera inside of i-Neighbour");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Asks for the camera alone under code 100; with a single result,
                                // the all-granted loop checks only that one.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                            }
                        });

                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(),"You denied camera access",Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        TextView customView = new TextView(getActivity());
                        customView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        customView.setTextColor(getResources().getColor(R.color.common_text_color));
                        customView.setTypeface(null, Typeface.BOLD);
                        customView.setTextSize(18);
                        customView.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(customView);
                        builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Asks for both permissions, so a full grant goes straight to the
                                // camera.
                                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

                            }
                        });

                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }else{
                        toast = Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                break;

        }
    }

    /**
     * Looks up every view of the form and fills both spinners. onCreate must already have read the
     * arguments, because the search-screen pre-fill below depends on fragmentFrom.
     */
    public void bindViews(View view) {

        titleView = (TextView) view.findViewById(R.id.tv_sn_fragment_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        typeSpinner = (Spinner) view.findViewById(R.id.spin_neighbourhood_type);
        countrySpinner = (Spinner) view.findViewById(R.id.spin_country);
        createButton = (Button) view.findViewById(R.id.btn_create);

        nameEdit = (EditText) view.findViewById(R.id.edt_neighbourhood_name);
        addressEdit = (EditText) view.findViewById(R.id.edt_address);
        cityEdit = (EditText) view.findViewById(R.id.edt_city);
        stateEdit = (EditText) view.findViewById(R.id.edt_state);

        photoView = (ImageView) view.findViewById(R.id.img_photo);

        rootLayout = (LinearLayout) view.findViewById(R.id.ll_visitor);
        scrollView = (ScrollView) view.findViewById(R.id.sv_visitor);

        titleView.setText(getResources().getString(R.string.txt_visitor_add_neighbourhood));

        // searchInput is set in onCreate() only for the search screen. In that case the typed search text
        // pre-fills the name.
        if(fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            this.nameEdit.setText(searchInput);
        }

        // Both spinners get their adapters here, so the selected items exist before any Create
        // press reads them.
        loadPropertyTypeSpinner();
        loadCountrySpinner();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before any view exists, because launchCamera and launchGallery read it on the
        // first photo request.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity());
        // When the session reports a logged-in user, the company id is read from the session's
        // details map under "companyid".
        if(sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
        }

        // RECEIVES VALUE FROM PREVIOUS FRAGMENT USING BUNDLE (IF ANY)
        Bundle fromFragment = getArguments();
        // Without arguments, fragmentFrom stays empty and the search pre-fill is skipped.
        if (fromFragment != null) {
            // Callers that pass arguments must include FRAGMENT_FROM; a missing key gives null,
            // and the check on the next line then throws.
            fragmentFrom = fromFragment.getString("FRAGMENT_FROM");

            if(fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                searchInput = fromFragment.getString("input_search");
                fragmentBefore = fromFragment.getString("fragment_before");
            }
        }

        Log.d("VisitorAddNeighbourhoodFragment", "bundle: " + fromFragment);
    }

    /**
     * Hides the soft keyboard using the window token of the given view, so any view attached to
     * the window will do.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a capture into temp.jpg when both camera and storage are granted. Otherwise it takes
     * one of three paths: a rationale dialog, an app-settings dialog once a request was made
     * before, or a first direct request.
     */
    public void launchCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");

        // getUriForFile throws IllegalArgumentException if the authority isn't declared for a
        // FileProvider or the file lies outside its configured paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", f));
        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // Request code 4 makes onActivityResult both show the photo and keep it.
            startActivityForResult(intent, 4);
            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {

            // Reached when at least one permission was denied without don't-ask-again. The message
            // then names only the permissions that still have a rationale: if the camera has none,
            // only storage is explained, and the other way round.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                TextView customView = new TextView(getActivity());
                customView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                customView.setTextColor(getResources().getColor(R.color.common_text_color));
                customView.setTypeface(null, Typeface.BOLD);
                customView.setTextSize(18);
                customView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(customView);

                if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])){
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Each ALLOW button in this dialog asks for both permissions under
                            // code 100, even when only one is named.
                            requestPermissions(requiredPermissions, 100);

                        }
                    });
                    final String deniedText = "You denied storage access";

                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),deniedText,Toast.LENGTH_SHORT).show();
                        }
                    });

                }else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(requiredPermissions, 100);

                        }
                    });
                    final String deniedText = "You denied camera access";
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),deniedText,Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(requiredPermissions, 100);

                        }
                    });
                    final String deniedText = "You denied camera and storage access";

                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),deniedText,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                builder.show();
            }else if(permissionPrefs.getBoolean(requiredPermissions[0],false)){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                TextView customView = new TextView(getActivity());
                customView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                customView.setTextColor(getResources().getColor(R.color.common_text_color));
                customView.setTypeface(null, Typeface.BOLD);
                customView.setTextSize(18);
                customView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(customView);
                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Set before leaving, so that onResume or the code 101 result can open the
                        // camera on return.
                        permissionRequested = true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(),"Go to Permissions to Grant Camera and Storage",Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied camera access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }else{

                // First request: there is no rationale to show and no earlier request on record.
                requestPermissions(requiredPermissions, 100);
            }

            // Recorded for every branch taken here, under the camera permission's name, so later
            // calls without a rationale reach the app-settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[0], true);
            editor.commit();

        }

    }
    /**
     * Follows the same three-way flow as launchCamera, but for storage only: code 102 for
     * requests, 103 for the settings round trip and 5 for the pick.
     */
    public void launchGallery(){
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(i, 5);

            CommonUtilities.popupShownFlag = true;
        } else {


            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                TextView customView = new TextView(getActivity());
                customView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                customView.setTextColor(getResources().getColor(R.color.common_text_color));
                customView.setTypeface(null, Typeface.BOLD);
                customView.setTextSize(18);
                customView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(customView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else if(permissionPrefs.getBoolean(requiredPermissions[1],false)){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                TextView customView = new TextView(getActivity());
                customView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                customView.setTextColor(getResources().getColor(R.color.common_text_color));
                customView.setTypeface(null, Typeface.BOLD);
                customView.setTextSize(18);
                customView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(customView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(),"Go to Permissions to Grant Storage",Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied storage access",Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            }

            // Kept under the storage permission's name, separate from the camera record.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[1], true);
            editor.commit();

        }

    }

    /**
     * Wires up keyboard hiding, back navigation, form submission and the photo picker; bindViews
     * must have run first.
     */
    public void setClickListeners() {

        // Returning false leaves the touch unconsumed, so scrolling and child views still receive
        // it.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        stateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(v);
                }
            }
        });

        // Back pops the top back-stack entry rather than finishing the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Checks the fields in a fixed order and stops at the first problem, so only one error
        // shows per press.
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                View focusView = null;
                boolean cancel = false;
                // Clears errors left from an earlier press before checking again.
                nameEdit.setError(null);
                addressEdit.setError(null);
                cityEdit.setError(null);
                stateEdit.setError(null);

                name = nameEdit.getText().toString();
                address = addressEdit.getText().toString();
                city = cityEdit.getText().toString();
                state = stateEdit.getText().toString();
                int type = typeSpinner.getSelectedItemPosition();
                // Reads the spinner's display text, which is the country name sent to the server.
                country = countrySpinner.getSelectedItem().toString();

                if (TextUtils.isEmpty(name)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    cancel = true;
                } else if (type == 0) {
                    focusView = typeSpinner;
                    cancel = true;
                } else if(TextUtils.isEmpty(address)) {
                    addressEdit.setError(getString(R.string.error_field_required));
                    focusView = addressEdit;
                    cancel = true;
                } else if(TextUtils.isEmpty(city)) {
                    cityEdit.setError(getString(R.string.error_field_required));
                    focusView = cityEdit;
                    cancel = true;
                } else if(TextUtils.isEmpty(state)) {
                    stateEdit.setError(getString(R.string.error_field_required));
                    focusView = stateEdit;
                    cancel = true;
                } else if(country == ""){
                    focusView = countrySpinner;
                    cancel = true;
                }

                if (cancel) {
                    // Spinners can't show setError, so they get touch focus and a toast instead.
                    if (focusView == typeSpinner || focusView == countrySpinner) {
                        focusView.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                    } else {
                        focusView.requestFocus();
                    }
                } else {

                    // When offline or when the host can't be reached, a message is shown and
                    // nothing is sent.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        if (CommonUtilities.isHostReachable()) {

                            // sWithLogo is "Y" when a photo is ready; the upload itself starts
                            // only after the server replies with success.
                            if(photoBitmap != null) {
                                hasLogo = "Y";
                            } else {
                                hasLogo = "N";
                            }
                            // Passes the fields captured above; propertyType is the code set by
                            // the type spinner's listener, e.g. "LANDED" for position 2.
                            new VisitorAddNeighbourhoodTask(actionName, name, propertyType, address, city, state, country, hasLogo).execute();
                            CommonUtilities.loggedOutFlag = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), lostConnection, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String noInternetConnection = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), noInternetConnection, false);
                    }
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPhotoOptionsDialog();
            }
        });
    }

    /**
     * Builds the country list from the local database with Malaysia first at position 0, which
     * makes it the initial selection.
     */
    public void loadCountrySpinner() {

        List<Country> countries = new DatabaseHandler(getActivity()).getAllCountries();

        final List<String> filteredCountries = new ArrayList<>();

        filteredCountries.add("Malaysia");

        // Each country's name is appended in database order.
        for(Country country : countries) {

            String code = country.getCode();
            String name = country.getName();

            code.trim().equals("");
            filteredCountries.add(name);
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Resizes the closed spinner's text to the common font size in pixels; the view
                // can be null, hence the check.
                TextView countryTxtView = (TextView) view;
                float textSize = getResources().getDimension(R.dimen.common_font_size);
                if (countryTxtView != null) {
                    countryTxtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, filteredCountries){

            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                View view;
                // Position 0, Malaysia, is drawn as a zero-height view with GONE visibility. It
                // stays as the default shown in the closed spinner but can't be picked from the
                // open list.
                if (position == 0){
                    // Hide the first entry in the drop-down list
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // Passing null for convertView keeps a recycled zero-height view from being
                    // reused for a normal row.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
    }

    /**
     * Fills the type spinner with a placeholder and two types, and maps the selected position to
     * the server code: 1 gives "HIGHRISE" and 2 gives "LANDED".
     */
    public void loadPropertyTypeSpinner() {
        propertyTypes = new String[3];
        propertyTypes[0] = getResources().getString(R.string.txt_please_select);
        propertyTypes[1] = getResources().getString(R.string.txt_high_rise);
        propertyTypes[2] = getResources().getString(R.string.txt_landed);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting position 0 leaves propertyType unchanged; validation rejects position
                // 0 directly instead.
                switch (position) {
                    case 1:
                        propertyType = "HIGHRISE";
                        break;
                    case 2:
                        propertyType = "LANDED";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter  = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, propertyTypes){
            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                View view;
                if (position == 0){
                    // Hide the placeholder entry in the drop-down list
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    }

    /**
     * Sends the form to the server off the main thread, then shows the success or the error
     * dialog. The values are held in final fields set at creation, so later edits to the form
     * don't change what this run sends.
     */
    private class VisitorAddNeighbourhoodTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String actionName;
        private final String companyName;
        private final String propertyType;
        private final String companyAddress;
        private final String companyArea;
        private final String companyState;
        private final String companyCountry;
        private final String withLogo;

        VisitorAddNeighbourhoodTask(String action, String name, String type, String address, String area, String state, String country, String hasLogo) {
            actionName = action;
            companyName = name;
            propertyType = type;
            companyAddress = address;
            companyArea = area;
            companyState = state;
            companyCountry = country;
            this.withLogo = hasLogo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog, which onPostExecute dismisses.
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // These are the parameter keys read by the server; the action is "addNeighbourhood"
            // unless actionName is changed.
            requestParams.put("sAction", actionName);
            requestParams.put("sCompanyName", companyName);
            requestParams.put("sPropertyType", propertyType);
            requestParams.put("sCompanyAddress", companyAddress);
            requestParams.put("sCompanyArea", companyArea);
            requestParams.put("sCompanyState", companyState);
            requestParams.put("sCompanyCountry", companyCountry);
            requestParams.put("sWithLogo", withLogo);

            responseMap = webService.sendRequest(requestParams);
            // The "success" value is parsed as text, so anything other than "true", in any case,
            // counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {

                try {
                    // Only the first object's Companylogo is kept; a JSON error is only logged and
                    // leaves logoFileName as it was.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    JSONObject jsonObj = dataArray.getJSONObject(0);

                    logoFileName = jsonObj.getString("Companylogo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorAddNeighbourhoodFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("VisitorAddNeighbourhoodFragment", "Couldn't get any data from the url");
                // Kept for onPostExecute, which shows it in the error dialog.
                errorMessage= responseMap.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (requestSucceeded) {

                try {
                    // Whole seconds from the millisecond clock, e.g. 1234567890123 ms becomes
                    // "1234567890".
                    Long tsLong = System.currentTimeMillis() / 1000;
                    timestamp = tsLong.toString();
                    if (photoBitmap != null) {
                        // The upload runs in its own task, and the success dialog shows without
                        // waiting for it.
                        new UploadTask().execute(new Bitmap[]{photoBitmap});
                    }


                    showSuccessDialog();
                } catch (Exception e) {
                    Log.e("VisitorAddNeighbourhoodFragment", "Fail to save photo. Error:" + e.getMessage());
                }
            } else {
                showMessageDialog(errorMessage);
            }
        }
    }

    /**
     * Builds a dialog that can't be cancelled and offers two choices: OK opens the search screen
     * on top of this form, and Add New pops the top back-stack entry and adds a fresh form.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_success_add_neighbourhood, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        final Button btnOK = (Button) dialogLayout.findViewById(R.id.btn_ok);
        final Button btnAddNew = (Button) dialogLayout.findViewById(R.id.btn_add_new);
        TextView txtMessage = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView iconTxt = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        LinearLayout commonDialog = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);

        // The rounded dialog drawables are applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {

            commonDialog.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnAddNew.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            txtMessage.setText(getResources().getString(R.string.txt_success_add_neighbourhood));
            iconTxt.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("VisitorAddNeighbourhoodFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets the layout's own shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // The search screen gets FRAGMENT_FROM so it can tell it was opened from here.
                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorAddNeighbourhoodFragment");
                fragment.setArguments(bundle);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Hides this fragment rather than removing it, so Back from the search screen
                // returns to it.
                ft.hide(VisitorAddNeighbourhoodFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("VisitorAddNeighbourhoodFragment");
                ft.commit();
            }
        });

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                final VisitorAddNeighbourhoodFragment fragment = new VisitorAddNeighbourhoodFragment();
                // popBackStack only queues the pop, and the transaction below is queued after it,
                // so the pop runs first.
                popLastFragment();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.hide(VisitorAddNeighbourhoodFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("VisitorAddNeighbourhoodFragment");
                ft.commit();

            }
        });
    }

    /**
     * Pops only when there is an entry, since an empty back stack has nothing to undo.
     */
    private void popLastFragment() {
        FragmentManager fragment = getActivity().getSupportFragmentManager();
        if (fragment.getBackStackEntryCount() > 0) {
            fragment.popBackStack();
        }
    }


    /**
     * Compresses the chosen bitmap at JPEG quality 50 and posts it as the multipart part "myLogo",
     * under the file name the server returned. Failures are only logged; nothing is reported to
     * the user.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... param) {

            // A null bitmap ends the task without any network call.
            if (param[0] == null) {
                return null;
            }

            Bitmap bm = param[0];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            // Wraps the compressed bytes in a stream for the multipart body.
            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(bos.toByteArray());
            DefaultHttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(CommonUtilities.appBaseUrlTest+"/upload_file.php");

            MultipartEntity reqEntity = new MultipartEntity();
            // logoFileName must already be set by the add request, which is why this task is
            // started only after that request succeeds.
            reqEntity.addPart("myLogo", logoFileName,
                    fileInputStream);
            httpPost.setEntity(reqEntity);

            Log.i("VisitorAddNeighbourhoodFragment", "request " + httpPost.getRequestLine());
            HttpResponse response = null;
            try {
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // response stays null when execute threw, so the status is logged only for requests
            // that completed.
            if (response != null)
                Log.i("VisitorAddNeighbourhoodFragment", "response " + response.getStatusLine().toString());

            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Shutting down the connection manager releases this client's connections; each upload
            // builds a new client.
            httpClient.getConnectionManager().shutdown();

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
        }

        @Override
        protected void onProgressUpdate(Void... param) {
            super.onProgressUpdate(param);
        }
    }

    /**
     * Shows a one-button dialog that can't be cancelled. An empty message is replaced by the
     * invitation-sent text with a success icon, and any other text gets the error icon.
     */
    private void showMessageDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        final LinearLayout commonDialog = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        final Button btnOK = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView iconTxt = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            commonDialog.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            // If message is null, this throws; the exception is caught and logged, and the text is
            // left unset.
            if(message.equals("")) {
                iconTxt.setImageResource(R.drawable.dialog_icon_thick);
                message = getResources().getString(R.string.txt_invitation_sent_successfully);
            } else {
                iconTxt.setImageResource(R.drawable.icn_error);
            }
            txtMessage.setText(message);
        } catch (Exception e) {
            Log.e("VisitorAddNeighbourhoodFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers take photo, gallery and cancel, and picks the action by comparing the tapped label
     * with the string resources rather than by index.
     */
    private void showPhotoOptionsDialog() {
        final CharSequence items[] = new CharSequence[] {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    launchCamera();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    launchGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the camera for selector 1 or the gallery for selector 2 without checking permissions;
     * each caller reaches it only after a grant check. Any other value returns before the shared
     * flag is set.
     */
    private void launchImageSource(int requestCode) {
        if (requestCode == 1) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");

            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", f));
            startActivityForResult(intent, 4);
            CommonUtilities.keypadVisibleFlag = true;
        } else if (requestCode == 2) {
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 5);
        } else {
            return;
        }

        CommonUtilities.popupShownFlag = true;
    }
}
