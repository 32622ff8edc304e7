/*
 * Shows one event participant's details (name, unit, mobile, email and profile photo), taken from
 * the fragment arguments, and lets the user call, text or email that person. onCreate reads the
 * arguments and session data; onCreateView then calls bindViews to fill the views and
 * setupClickListeners to wire the buttons, so the fields must be set before the views are bound.
 * Calling goes through dialNumber, which runs the runtime-permission flow. Results come back
 * through onRequestPermissionsResult (request code 100) or onActivityResult (code 101 after the
 * app settings screen), and both end in startCall.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

/**
 * The mobile field is read by several methods: the call, SMS and permission-result paths all use
 * the value loaded in onCreate.
 */
public class EventDetailParticipantDetailFragment extends Fragment {

    private String token = "";
    private String userId = "";
    private String userType = "";
    private ProgressBar progressBar;
    private String photoUrl;
    /**
     * These are filled from the argument bundle in onCreate and read in bindViews and the click
     * listeners; a value of empty or the text "null" is treated as absent.
     */
    private String participantName, mobile, email, unit, gender;
    private String fragmentFrom="";
    private TextView unitNoText, emailText, mobileText, hostNameText;
    private CircleImageView photoImage;
    private ImageButton callButton, messageButton, emailButton, backButton;
    private LinearLayout unitNoLayout, mobileLayout, emailLayout, socialMediaLayout;
    private SessionManager sessionManager;
    RequestParams helper = new RequestParams();
    ImageLoader loader = ImageLoader.getInstance();
    /**
     * Stores, under the permission name as key, whether the phone permission has already been
     * requested once; dialNumber uses it to choose between asking again and sending the user to
     * app settings.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Order matters: index 0 (CALL_PHONE) is the one checked alone in onActivityResult and used as
     * the preference key, while both entries are checked together in dialNumber.
     */
    String permissions[] = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Looks up every view, then fills them from the argument fields. It expects participantName,
     * unit, mobile and email to be non-null strings already set by onCreate.
     */
    private void bindViews(View v){
        unitNoText = (TextView) v.findViewById(R.id.tv_unit_no);
        emailText = (TextView) v.findViewById(R.id.tv_email);
        mobileText = (TextView) v.findViewById(R.id.tv_mobile);
        photoImage = (CircleImageView) v.findViewById(R.id.img_photo);
        backButton = (ImageButton)  v.findViewById(R.id.img_navigate_back);
        callButton = (ImageButton)  v.findViewById(R.id.img_call);
        messageButton = (ImageButton)  v.findViewById(R.id.img_message);
        emailButton = (ImageButton)  v.findViewById(R.id.img_email);
        hostNameText = (TextView)  v.findViewById(R.id.tv_host_name);
        progressBar = (ProgressBar) v.findViewById(R.id.pBar);
        unitNoLayout = (LinearLayout)  v.findViewById(R.id.ll_unit_no);
        mobileLayout = (LinearLayout)  v.findViewById(R.id.ll_mobile);
        emailLayout = (LinearLayout)  v.findViewById(R.id.ll_email);
        socialMediaLayout = (LinearLayout)  v.findViewById(R.id.linear_social_media);

        hostNameText.setText(participantName);
        // The photo is fetched by DownloadProfilePhoto, which is given the URL, the gender, the
        // progress bar and the target image view.
        DownloadProfilePhoto photo = new DownloadProfilePhoto(photoUrl,gender, progressBar, photoImage);
        photo.execute();

        // Both an empty string and the literal text "null" (any case) count as missing, so for
        // example unit = "NULL" shows "-".
        if (!unit.isEmpty() && !unit.equalsIgnoreCase("null")) {
            unitNoText.setText(unit);
        } else {
            unitNoText.setText("-");
        }
        // With no usable mobile number, the call and SMS buttons are hidden, so their listeners
        // can only run when mobile holds a real value.
        if (!mobile.isEmpty() && !mobile.equalsIgnoreCase("null")) {
            callButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            mobileText.setText(mobile);
        } else {
            callButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            mobileText.setText("-");
        }
        if (!email.isEmpty() && !email.equalsIgnoreCase("null")) {
            emailButton.setVisibility(View.VISIBLE);
            emailText.setText(email);
        } else {
            emailButton.setVisibility(View.GONE);
            emailText.setText("-");
        }
    }

    /**
     * The support action bar is hidden while this screen is shown, and the back button hides it
     * again before popping the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_event_detail_participant_detail, container, false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // Replaces this thread's StrictMode policy with one that permits all operations; this runs
        // only on SDK levels above 9.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // bind views
        bindViews(rootView);
        // Must come after bindViews, because the listeners are attached to the buttons that
        // bindViews looks up.
        setupClickListeners();

        return rootView;
    }

    /**
     * Starts the call chooser without checking permissions itself, so callers must first make sure
     * CALL_PHONE is granted.
     */
    private void startCall(String mobile) {

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        // Sets a shared flag in CommonUtilities so that other code can tell a phone call was
        // launched from the app.
        CommonUtilities.phoneCallStarted=true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 101 is the return from the app settings screen opened in dialNumber; only
        // CALL_PHONE is re-checked before the call starts.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])== PackageManager.PERMISSION_GRANTED) {
                startCall(mobile);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Code 100 matches every permission request this fragment makes, whether for both
        // permissions from dialNumber or for CALL_PHONE alone from the rationale dialog below.
        if ( requestCode == 100 ) {
            // An empty result array (a cancelled request) counts as denied; otherwise every entry
            // must be granted. For example, [GRANTED, DENIED] gives allowed = false.
            boolean allowed = grantResults.length > 0;

            for (int results : grantResults) {
                if ( results != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }

            if ( allowed){
                startCall(mobile);

            } else {

                // If Android still allows a rationale for either permission, the user gets one
                // more explanation dialog; if not, only a toast is shown.
                if ( ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_PHONE_STATE)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("Allow ExampleHomes make call and get contacts.");
                    alertDialogBuilder.setPositiveButton("ALLOW",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            // The retry from this dialog asks only for CALL_PHONE, and its result
                            // comes back into this same method with code 100.
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                        }
                    });

                    alertDialogBuilder.setNegativeButton("DENY",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                    return;

                } else {
                    Toast.makeText(getActivity(),"Unable to get Permission", Toast.LENGTH_SHORT).show();
                }

            }

        }
    }

    /**
     * Places a call when both permissions are held. Otherwise it picks one of three paths: a
     * rationale dialog, a direct permission request, or a dialog that leads to app settings.
     */
    public void dialNumber(String number) {

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        // Both CALL_PHONE and READ_PHONE_STATE must be granted; if either is missing, the
        // permission branch below runs.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])== PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),permissions[1])== PackageManager.PERMISSION_GRANTED) {

            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted=true;
        } else {
            // shouldShowRequestPermissionRationale returns true after an earlier denial that was
            // not marked permanent, so the dialog explains the request before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>"+"Allow ExampleHomes make call and get contacts."));
                alertDialogBuilder.setPositiveButton("ALLOW",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        // Asks for both permissions; the answer arrives in
                        // onRequestPermissionsResult with code 100.
                        requestPermissions(permissions, 100);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();

            } else {

                // With no rationale and the flag unset, the permission has not been asked for yet,
                // so the system dialog is shown directly. With no rationale but the flag set, the
                // request was already refused for good, and only app settings can grant it.
                if (!(permissionPrefs.getBoolean(permissions[0],false))) {
                    requestPermissions(permissions, 100);
                } else {

                    // This dialog's positive button opens this app's details page in system
                    // settings, where the user can grant the Phone permission by hand.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Phone</b><br/>"+"Allow ExampleHomes make call and get contacts.<br/><br/>"
                            +"To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            i.setData(uri);
                            // The result returns to onActivityResult with code 101, which starts
                            // the call if CALL_PHONE is now granted.
                            startActivityForResult(i,101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
            // Runs on every pass through the not-granted branch. For example, the first tap
            // requests permission and sets the flag, and a later tap after a permanent denial
            // finds the flag set and shows the settings dialog.
            SharedPreferences.Editor editor =  permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A private preference file holds the "already asked" flag, so it survives when the
        // fragment is recreated.
        permissionPrefs =
                getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session's user details are read right after redirectToLogin; the map is looked up by
        // the keys "token", "userid" and "usertype".
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // get token
        token = user.get("token");
        // get user id
        userId = user.get("userid");
        // get user type
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        // The participant fields are filled only when the bundle has entries; with an empty bundle
        // they keep their earlier values.
        if (!bundle.isEmpty()) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            participantName = bundle.getString("name");
            gender = bundle.getString("gender");
            mobile = bundle.getString("mobile");
            email = bundle.getString("email");
            photoUrl = bundle.getString("photo");
            unit = bundle.getString("unit");

            Log.d("EventDetailParticipantDetailFragment","bundle: "+bundle);
        }
    }

    public void setupClickListeners(){
        // Hides the action bar and pops this fragment off the activity's back stack to go back to
        // the previous screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialNumber(mobile);
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smsto: scheme with ACTION_SENDTO opens a messaging app with the number
                // already filled in, through a chooser.
                Uri uri = Uri.parse("smsto:" + mobile);
                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(smsIntent, getResources().getString(R.string.txt_action_no_app)));
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String noEmailApp = getResources().getString(R.string.txt_no_email);
                String emailAdd [] = {email};
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email; the
                // address is passed as a one-element array because EXTRA_EMAIL expects a String
                // array.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, emailAdd);
                // ActivityNotFoundException is caught so that the no-email-app message is shown
                // instead of the fragment crashing.
                try {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), noEmailApp, Toast.LENGTH_SHORT).show();
                }
            }
        });
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the bitmap currently shown in the circular image, so the preview matches
                // whatever DownloadProfilePhoto has loaded. The cast requires that drawable to be
                // a BitmapDrawable.
                Bitmap bmp = ((BitmapDrawable)photoImage.getDrawable()).getBitmap();
                final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);
                Button dialogButton = (Button) dialog.findViewById(R.id.btnIvClose);
                ImageView photo_iv = (ImageView)dialog.findViewById(R.id.iv_preview_image);
                photo_iv.setImageBitmap(bmp);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
