/*
 * Shows the visitor home screen: three tiles swap in other fragments, and a fourth fetches the
 * visitor's latest visit on a background task and shows it in a dialog. The task writes the visit
 * fields into this fragment's fields, and the dialog and its contact buttons read them later. The
 * call button goes through a permission flow spread over callWithPermissionCheck,
 * onRequestPermissionsResult and onActivityResult, which share request codes 100 and 101. A
 * private preferences file records whether phone access was asked for before.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.qrcode.QRCodeEncoder;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAmVisitorHomeFragment extends Fragment {

    private String logTag = "IAmVisitorHomeFragment";

    /**
     * Written by LatestVisitTask.doInBackground on a worker thread and read in onPostExecute on
     * the main thread; each run overwrites the previous run's values.
     */
    HashMap<String, Object> response;
    Boolean success;

    private ImageView logoImage;
    private ProgressBar progressBar;

    // Alert Dialog
    private AlertDialog qrDialog;
    private AlertDialog noVisitDialog;

    SessionManager sessionManager;

    /**
     * Sent as "sAction" with every fetch; the only task constructor call in this fragment passes
     * this field.
     */
    private String actionName = "getMyLatestVisitForVisitor";
    private String companyId = "";
    private String visitorNote = "";
    private String visitorDetail = "";
    /**
     * One params object per fragment instance, so every tap on the upcoming-visit tile refills the
     * same object with the same two keys.
     */
    RequestParams requestParams = new RequestParams();

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private TextView companyNameView;
    private String companyDisplayName;
    private TextView propertyTypeView;

    // Fragment Object
    Fragment currentFragment = null;
    /**
     * Visit fields copied from the first element of the response "data" array; the dialog and its
     * click listeners read them when each listener fires, so a later fetch changes what call,
     * message, email and location use.
     */
    private String companyName;
    private String companyLatitude;
    private String companyLongitude;
    private String visitDate;
    private String visitTime;
    private String visitType;
    private String departDate;
    private String departTime;
    private String trackingNo;
    private String ownerName;
    private String mobile;
    private String email;
    JSONArray visitData;

    // Remembers whether the phone permission has been requested before
    private SharedPreferences permissionPrefs;

    // Phone permissions needed to make a call
    String permissions[] = new String[]{"android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_STATE"};

    /**
     * Read once in onCreate and sent as "sDeviceId" to identify this device to the web service.
     */
    private String androidId;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_iamvisitor_home, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The toolbar views belong to the host activity's layout, not this fragment's view, so the
        // activity must provide toolbar_title and toolbar_icon.
        toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_home));
        toolbarIcon = getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        // Set value on layout
        companyNameView = view.findViewById(R.id.tv_company_name);
        propertyTypeView = view.findViewById(R.id.tv_company_property_type);
        companyNameView.setText(companyDisplayName);
        logoImage = view.findViewById(R.id.img_logo);
        progressBar = view.findViewById(R.id.pBar);

        // Pre-Register button
        LinearLayout preRegister = view.findViewById(R.id.btn_pre_registration);
        // Replaces the whole frame_container without addToBackStack, so Back does not return to
        // this home fragment.
        preRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragment
                currentFragment = new SearchNeighbourhoodFragmentNew();

                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    // The search fragment reads the "FRAGMENT_FROM" key, while the my-visits
                    // fragment below reads "caller"; both carry the same value.
                    args.putString("FRAGMENT_FROM", "IAmVisitorHomeActivity");
                    currentFragment.setArguments(args);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, currentFragment);
                    fragmentManager.commit();
                }
            }
        });

        // Button My Visit
        LinearLayout myVisit = view.findViewById(R.id.btn_my_visit);
        myVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragment
                currentFragment = new TabMyVisitsInfoFragmentForVisitor();

                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    args.putString("caller", "IAmVisitorHomeActivity");
                    currentFragment.setArguments(args);
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, currentFragment);
                    fragmentManager.commit();
                }
            }
        });

        // Notification button
        LinearLayout notification = view.findViewById(R.id.btn_notification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragment
                currentFragment = new NotificationForVisitorFragment();

                // No arguments are passed to the notification fragment, unlike the other two
                // tiles.
                if (currentFragment != null) {
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, currentFragment);
                    fragmentManager.commit();
                }
            }
        });

        // Upcoming visit button
        LinearLayout upcomingVisit = view.findViewById(R.id.btn_upcoming_visit);
        upcomingVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check for Internet or network connection.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    // Two checks in order: a network connection first, then whether the host
                    // answers; each failure dismisses any progress dialog and shows its own
                    // message instead of starting the task.
                    final boolean flag = CommonUtilities.isHostReachable();
                    if (flag) {
                        // A new AsyncTask is built per tap because an AsyncTask instance can
                        // execute only once.
                        new LatestVisitTask(actionName, androidId).execute();
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                }

            }
        });

        return view;
    }

    /**
     * Fetches the latest visit: onPreExecute shows a progress dialog, doInBackground posts the
     * request and parses the first record into the fragment's fields, and onPostExecute opens
     * either the visit dialog or the no-visit dialog based on success.
     */
    private class LatestVisitTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String deviceId;
        WebService webService = new WebService();

        LatestVisitTask(String actionName, String deviceId) {
            this.action = actionName;
            this.deviceId = deviceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both values are put into the shared requestParams, so a repeat run replaces them
            // before sending.
            requestParams.put("sAction", action);
            requestParams.put("sDeviceId", deviceId);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean gives true only for "true" in any letter case; a value such as
            // "1" or "yes" gives false and leads to the no-visit dialog.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == actionName) {
                        visitData = new JSONArray(response.get("data").toString());

                        // Only the first visit is used. An empty "data" array makes
                        // getJSONObject(0) throw JSONException, which is caught below and turned
                        // into the no-visit dialog.
                        JSONObject jsonObject = visitData.getJSONObject(0);

                        companyName = jsonObject.getString("CompanyName");
                        companyLatitude = jsonObject.getString("CompanyLatitude");
                        companyLongitude = jsonObject.getString("CompanyLongitude");

                        ownerName = jsonObject.getString("OwnerName");
                        visitDate = jsonObject.getString("VisitDate");
                        visitTime = jsonObject.getString("VisitTime");

                        trackingNo = jsonObject.getString("TrackingNo");
                        visitType = jsonObject.getString("VisitType");
                        mobile = jsonObject.getString("Mobile");
                        email = jsonObject.getString("Email");

                        departDate = jsonObject.getString("DepartDate");
                        departTime = jsonObject.getString("DepartTime");

                        // Raw strings are read first and replaced in place with formatted ones, so
                        // the fields hold display text after this point.
                        visitDate = CommonUtilities.formatDate(visitDate);
                        departDate = CommonUtilities.formatDate(departDate);

                        visitTime = CommonUtilities.formatTime(visitTime);
                        departTime = CommonUtilities.formatTime(departTime);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clearing success here is what routes a missing key or an empty array to the
                    // no-visit dialog in onPostExecute.
                    success = false;
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before doInBackground starts; it is dismissed first thing
            // in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();
            // Set again after every fetch, whatever its outcome.
            CommonUtilities.rowTapAllowed = true;

            // Only the "success" flag picks the dialog. A failed parse clears it, so the no-visit
            // dialog opens instead of showing fields from an earlier run, or null.
            if (success) {
                showVisitDialog();
            } else {
                showNoVisitDialog();
            }
        }
    }

    /**
     * Reuses the same dialog_qr_detail layout as the visit dialog, hiding the QR section and
     * showing only the no-visit section with its own OK button.
     */
    private void showNoVisitDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_qr_detail, null);

        // Alert Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);
        // Not cancelable, so Back or an outside tap does not close it; only the OK button calls
        // dismiss.
        alertDialogBuilder.setCancelable(false);

        Button ok_button2 = promptView.findViewById(R.id.btn_ok2);

        LinearLayout qr_layout = promptView.findViewById(R.id.linearLayoutQrDialog);
        LinearLayout no_visit_layout = promptView.findViewById(R.id.LinearLayoutNoVisit);
        LinearLayout layout_root = promptView.findViewById(R.id.layout_root);

        Button ok_button = promptView.findViewById(R.id.btn_ok);

        // The custom drawables are applied only on API 21 and above; older devices keep the
        // layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            qr_layout.setBackgroundResource(R.drawable.common_dialog);
            no_visit_layout.setBackgroundResource(R.drawable.common_dialog);
            ok_button.setBackgroundResource(R.drawable.common_dialog_button);
            ok_button2.setBackgroundResource(R.drawable.common_dialog_button);
        }

        qr_layout.setVisibility(View.GONE);
        no_visit_layout.setVisibility(View.VISIBLE);

        noVisitDialog = alertDialogBuilder.create();
        // A transparent window background leaves only the layout's own drawable visible around the
        // content.
        noVisitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noVisitDialog.show();

        ok_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noVisitDialog.dismiss();
            }
        });
    }

    /**
     * Fills the QR section of dialog_qr_detail from the visit fields, draws the tracking number as
     * a QR code and wires the contact buttons; it runs only after a successful fetch.
     */
    private void showVisitDialog() {
        // Inflate layout
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_qr_detail, null);

        // Alert Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        // Button
        Button ok_button = promptView.findViewById(R.id.btn_ok);
        Button ok_button2 = promptView.findViewById(R.id.btn_ok2);

        // Contact actions
        ImageButton call = promptView.findViewById(R.id.img_call);
        ImageButton message = promptView.findViewById(R.id.img_message);
        ImageButton email = promptView.findViewById(R.id.img_email);
        ImageButton calendar = promptView.findViewById(R.id.img_calendar);
        ImageButton location = promptView.findViewById(R.id.img_location);

        // Visit details
        ImageView qrImage = promptView.findViewById(R.id.img_qr_code);

        TextView host_name = promptView.findViewById(R.id.txt_host_name);
        TextView neighbourhood_name = promptView.findViewById(R.id.txt_neighbourhood_name);
        TextView multipleInOut = promptView.findViewById(R.id.txt_multiple_inout);
        TextView visit_type = promptView.findViewById(R.id.txt_visit_type);
        LinearLayout qr_layout = promptView.findViewById(R.id.linearLayoutQrDialog);
        LinearLayout no_visit_layout = promptView.findViewById(R.id.LinearLayoutNoVisit);
        LinearLayout layout_root = promptView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            qr_layout.setBackgroundResource(R.drawable.common_dialog);
            no_visit_layout.setBackgroundResource(R.drawable.common_dialog);
            ok_button.setBackgroundResource(R.drawable.common_dialog_button);
            ok_button2.setBackgroundResource(R.drawable.common_dialog_button);
        }

        qr_layout.setVisibility(View.VISIBLE);
        no_visit_layout.setVisibility(View.GONE);

        // A null visitType or name field throws here; the exception is only logged, and the dialog
        // still opens with whatever text was already set.
        try {
            host_name.setText(ownerName);
            neighbourhood_name.setText(companyName);

            String departure = "";

            // visitType is matched ignoring case: "multiple" shows arrival and departure on two
            // lines, "REGULAR" shows the recurring label with arrival only, and any other value,
            // such as "ONCE", falls back to the one-time label with arrival only.
            if (visitType.equalsIgnoreCase("MULTIPLE")) {
                visit_type.setText(getResources().getString(R.string.txt_multiple_inout));
                departure = getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime + "\n" + getResources().getString(R.string.txt_departure) + " " + departDate + "," + departTime;
            } else if (visitType.equalsIgnoreCase("REGULAR")) {
                visit_type.setText(getResources().getString(R.string.txt_recurring_visit));
                departure = getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime;
            } else {
                visit_type.setText(getResources().getString(R.string.txt_one_time_visit));
                departure = getResources().getString(R.string.txt_arrival) + " " + visitDate + ", " + visitTime;
            }
            multipleInOut.setText(departure);

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // The QR code carries only the tracking number, not the other visit details.
        String qr_message = trackingNo;

        // Gen QR
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qr_message, null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(), 500);
        // If encoding throws WriterException the stack trace is printed and the image view stays
        // empty; the dialog still opens.
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Call
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read from the field when tapped, then passed through the
                // permission checks before any call intent starts.
                callWithPermissionCheck(mobile);
            }
        });

        // Message
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the host's
                // mobile, with the body left empty.
                Uri uri = Uri.parse("smsto:" + mobile);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        // email
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String no_email ="";
                no_email = getResources().getString(R.string.txt_no_email);

                // Qualified with the outer class because the local ImageButton named email hides
                // the String field of the same name.
                String[] recipients = {IAmVisitorHomeFragment.this.email};

                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle mail; if none is
                // found, a short toast is shown instead.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), no_email, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // calendar
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long startMillis = System.currentTimeMillis();

                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        // location
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final double companyLatitude_2 = Double.parseDouble(companyLatitude);
                final double companyLongitude_2 = Double.parseDouble(companyLongitude);

                // Locale.ENGLISH keeps a dot as decimal separator, and %f prints six decimals:
                // "13.7563" and "100.5018" become "geo:13.756300,100.501800", which a maps app
                // opens at that point.
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", companyLatitude_2, companyLongitude_2);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                getActivity().startActivity(intent);
            }
        });


        // Stored in a field so the two OK listeners, set after show, can dismiss this instance.
        qrDialog = alertDialogBuilder.create();
        qrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        qrDialog.show();

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrDialog.dismiss();
            }
        });

        ok_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrDialog.dismiss();
            }
        });


    }

    /**
     * Prepares state that later steps need: the preferences used by the permission flow, the
     * session, the company id and the device id sent with each fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity aActivity = getActivity();
        // MODE_PRIVATE file "permissionStatus"; it holds one boolean keyed by the CALL_PHONE
        // permission name.
        permissionPrefs = aActivity.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // Check Session
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isLoggedIn()){
            sessionManager.redirectToLogin();

            // Get Company ID
            companyId = (String) sessionManager.getUserDetails().get("companyid");
        }

        // Settings.Secure.ANDROID_ID is a per-device value; it is sent as the device id so the
        // service can find this visitor's visits.
        androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d(logTag, "android id: " + androidId);

    }

    /**
     * Handles the return from the app settings screen opened by the "APP SETTINGS" button, which
     * uses the same request code 101.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code used when opening the app settings screen
        final int RC_SETTINGS_SCREEN = 101;
        if (requestCode == RC_SETTINGS_SCREEN) {
            // Back from the app settings screen: call if the permission is now granted
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                startCall(mobile);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100 is used by every permission request in this fragment, both from
        // callWithPermissionCheck and from the ALLOW button below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // REQUEST_CODE for Permission enable
        final int RC_CALL_PERMISSION = 100;
        if (requestCode == RC_CALL_PERMISSION) {

            // Check that every requested permission has been granted
            boolean allGranted = false;
            // Starts false so an empty result array, which Android returns when the request is
            // interrupted, counts as not granted; any single denial in the loop also clears it.
            if (grantResults.length >= 1) {
                allGranted = true;
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) allGranted = false;
                }
            }

            // Three outcomes: all granted starts the call; denied with no rationale allowed for
            // either permission ends with a toast; otherwise an explanation dialog offers to ask
            // again.
            if (allGranted) {

                startCall(mobile);

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                // Permission denied and no rationale may be shown
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                return;
            } else {

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // Setting title at run time easily
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                myMsg.setTextColor(this.getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(myMsg);
                alertDialog.setMessage("Allow Lakeview make call and get contacts.");

                // On pressing allow button
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        // This retry asks for CALL_PHONE only, so its result array has one entry
                        // and the loop above checks just that one.
                        requestPermissions(new String[] { Manifest.permission.CALL_PHONE },
                                RC_CALL_PERMISSION);
                    }
                });

                // On pressing cancel button
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();

                return;
            }
        }
    }

    /**
     * Starts the call at once when both phone permissions are granted. Otherwise it picks one
     * path: an explanation dialog when Android allows a rationale, a settings dialog when the
     * stored flag says access was asked for before, or the system prompt on the first request. The
     * stored flag is set after the path is chosen.
     */
    public void callWithPermissionCheck(String mobileNumber) {

        // Start call
        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));

        // Permission check
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                        == PackageManager.PERMISSION_GRANTED) {

            // phoneCallStarted is set just after the call chooser starts, the same as in
            // startCall.
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted = true;

        } else {

            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again", so this dialog explains the need and asks again with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // Setting title at run time easily
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(this.getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(myMsg);
                alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Lakeview make call and get contacts."));

                // On pressing allow button
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();

                        IAmVisitorHomeFragment.this.requestPermissions(IAmVisitorHomeFragment.this.permissions, 100);
                    }
                });

                // On pressing cancel button
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();

            } else if (permissionPrefs.getBoolean(permissions[0], false)){

                // Reached when no rationale may be shown but access was requested before, which is
                // the case after a permanent denial; only the system settings screen can grant it
                // then, and onActivityResult checks the result.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // Setting title at run time easily
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(this.getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(myMsg);
                alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Lakeview make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));

                // On pressing settings button
                alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        // Go to app setting
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);

                        // Request code checked in onActivityResult
                        final int RC_SETTINGS_SCREEN = 101;
                        // The result returns through this fragment's onActivityResult, which
                        // matches this code 101.
                        startActivityForResult(intent, RC_SETTINGS_SCREEN);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                    }
                });

                // On pressing cancel button
                alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();

            } else {
                // Show permission dialog
                requestPermissions(IAmVisitorHomeFragment.this.permissions, 100);
            }

            // Remember that the permission has been requested once
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Written after the branch above is chosen, so the first tap reads false and gets the
            // system prompt, and later denied taps reach the settings dialog. commit writes it
            // synchronously.
            editor.putBoolean(IAmVisitorHomeFragment.this.permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Shared by both permission callbacks once access is granted; like the granted path in
     * callWithPermissionCheck it opens a chooser for ACTION_CALL and then sets phoneCallStarted.
     */
    private void startCall(String mobileNumber) {
        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));
        startActivity(Intent.createChooser(callIntent,
                getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.phoneCallStarted = true;
    }
}
