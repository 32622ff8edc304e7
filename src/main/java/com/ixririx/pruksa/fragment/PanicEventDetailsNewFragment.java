/*
 * Loads one panic event from the web service in a background task, fills the screen from the
 * fields that task sets, and lets the user acknowledge the event, open its location, open the
 * comment screens or open a photo. onCreateView binds the views, wires the listeners and starts
 * the load. PanicEventTask writes the sender, panic and contact fields in doInBackground;
 * onPostExecute then shows them or, after an acknowledge, loads again. Sibling screens are added
 * over this one in frame_container with this fragment hidden and the transaction put on the back
 * stack, so popping the stack shows this screen again. A photo tap keeps its URL in downloadUrl,
 * which outlives the storage permission request, and the photo is opened from Downloads or fetched
 * there first.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one panic event: who raised it, where and when, whether it was acknowledged, its photos
 * and its emergency contacts. From here the event can be acknowledged, its location opened on a
 * map and its comments read or added. A photo is opened after it is downloaded by
 * PanicEventDetailsNewFragment$26.
 */
public class PanicEventDetailsNewFragment extends Fragment {

    /**
     * The download thread ($26) and its poll ($26$1) post on this handler and keep the poll in
     * pendingRunnable, so both must stay package-visible.
     */
    Handler handler = new Handler();
    /**
     * Stays null until the download poll stores itself here; onDestroy removes it from handler so
     * no queued poll runs after the fragment is destroyed.
     */
    Runnable pendingRunnable = null;

    /**
     * PanicEventTask compares its action to panicDetailAction with ==, so a task must be built
     * from these two fields and not from equal string literals, or a detail load would be handled
     * as an acknowledge.
     */
    private String panicDetailAction = "getPanicEventDetail2";
    private String acknowledgeAction = "acknowledgePanicIncident";

    /**
     * Shared by every PanicEventTask; each one puts the same three keys, so a later request
     * overwrites the action of an earlier one.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written by doInBackground and read by onPostExecute of the same task.
     */
    HashMap<String, Object> response;
    Boolean success = false;
    SessionManager sessionManager;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Empty strings until onCreate fills them from the session and the arguments; panicId is sent
     * with every request.
     */
    private String token = "", panicId = "", fragmentFromRoot = "";
    private String senderName = "", senderGender = "", senderPhoto = "", senderMobile = "", senderUnit = "";
    /**
     * Kept exactly as the server sends them, including the text "null", which showPanicDetail
     * tests for when choosing what to show.
     */
    private String location = "", latitude = "", longitude = "", panicStart = "", panicEnd = "", acknowledged = "", acknowledgedType = "", acknowledgedTime = "";
    private String contactNames = "";
    /**
     * Slot i holds JSON key photo(i+1) and is shown in photoViews[i], so both arrays must keep the
     * same length.
     */
    private String[] photos = new String[4];
    private String downloadUrl = "";
    /**
     * Defaults to true and turns false only when the role map holds the emergency-history key
     * without the permission; bindViews reads it to show or hide the add-comment button.
     */
    private boolean canComment = true;

    private ImageButton backButton, addCommentButton;
    private TextView hostNameView, senderNameView, senderUnitView, senderMobileView, locationView, panicStartView, panicEndView,
            acknowledgedView, contactsView, viewAllCommentsView;
    private ImageView senderPhotoView;
    private ImageView[] photoViews = new ImageView[4];
    private LinearLayout photosLayout;
    private Button acknowledgeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the session details are read, so a signed-out user is sent to login before
        // the token is used.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        // A panic alert opened here has been dealt with, as the announcement screen does for its own.
        CommonUtilities.openedFromNotification = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments panicId and fragmentFromRoot stay empty and the request is sent
            // with an empty id.
            panicId = bundle.getString("PanicId");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("PanicEventDetailsNewFragment", "bundle: " + bundle);
        }

        // Same rule as the comment screens: a role without the emergency-history right may not comment.
        if (CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()
                && CommonUtilities.systemRoleManagers.containsKey("REPORT_EMERGENCY_EVENT_HISTORY")) {
            canComment = CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panic_event_details_new, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Order matters: listeners need the bound views, and canComment must already be set by
        // onCreate before bindViews uses it.
        bindViews(view);
        setListeners();
        // Started on every onCreateView, so returning to a recreated view fetches the event again.
        loadPanicDetail();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
    }

    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        senderPhotoView = (ImageView) view.findViewById(R.id.img_sender_photo);
        senderNameView = (TextView) view.findViewById(R.id.tv_sender_name);
        senderUnitView = (TextView) view.findViewById(R.id.tv_sender_unit);
        senderMobileView = (TextView) view.findViewById(R.id.tv_sender_mobile);
        locationView = (TextView) view.findViewById(R.id.tv_location);
        panicStartView = (TextView) view.findViewById(R.id.tv_panic_start);
        panicEndView = (TextView) view.findViewById(R.id.tv_panic_end);
        acknowledgedView = (TextView) view.findViewById(R.id.tv_acknowledged);
        contactsView = (TextView) view.findViewById(R.id.tv_contacts);
        photosLayout = (LinearLayout) view.findViewById(R.id.ll_photos);
        photoViews[0] = (ImageView) view.findViewById(R.id.img_photo1);
        photoViews[1] = (ImageView) view.findViewById(R.id.img_photo2);
        photoViews[2] = (ImageView) view.findViewById(R.id.img_photo3);
        photoViews[3] = (ImageView) view.findViewById(R.id.img_photo4);
        acknowledgeButton = (Button) view.findViewById(R.id.btn_acknowledge);
        viewAllCommentsView = (TextView) view.findViewById(R.id.tv_view_all_comments);
        addCommentButton = (ImageButton) view.findViewById(R.id.img_add_comment);

        hostNameView.setText(getResources().getString(R.string.txt_emergency_details));
        viewAllCommentsView.setText(getResources().getString(R.string.txt_comments));
        addCommentButton.setVisibility(canComment ? View.VISIBLE : View.GONE);
        // The acknowledge button stays hidden until showPanicDetail knows the acknowledged state.
        acknowledgeButton.setVisibility(View.GONE);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                // Carries whatever the last load stored; before the first load finishes these are
                // empty strings.
                bundle.putString("Location", location);
                bundle.putString("Latitude", latitude);
                bundle.putString("Longitude", longitude);
                openFragment(new PanicEventLocationFragment(), bundle);
            }
        });

        viewAllCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new PanicEventViewAllCommentsFragment(), commentsBundle());
            }
        });

        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new PanicEventAddCommentFragment(), commentsBundle());
            }
        });

        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same checks as loadPanicDetail; on failure no request is sent and
                // showConnectionError explains why.
                if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
                    new PanicEventTask(acknowledgeAction).execute();
                } else {
                    showConnectionError();
                }
            }
        });

        for (int i = 0; i < photoViews.length; i++) {
            // A final copy of i is captured so each listener opens its own slot and not the loop's
            // last value.
            final int index = i;
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored in a field before the permission check because
                    // onRequestPermissionsResult has no other way to know which photo was tapped.
                    downloadUrl = photos[index];
                    checkStoragePermissionAndOpen();
                }
            });
        }
    }

    /**
     * Both comment screens get the same arguments: this screen as the caller, the root caller
     * passed on and the event id.
     */
    private Bundle commentsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
        bundle.putString("PanicId", panicId);
        return bundle;
    }

    private void openFragment(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // add instead of replace keeps this fragment and its loaded fields alive while hidden, so
        // Back shows it again without reloading.
        transaction.add(R.id.frame_container, fragment);
        transaction.hide(PanicEventDetailsNewFragment.this);
        transaction.addToBackStack("PanicEventDetailsNewFragment");
        transaction.commit();
    }

    private void showConnectionError() {
        CommonUtilities.dismissProgressDialog();
        // Network present means the host was unreachable; no network means the device is offline.
        // For example, Wi-Fi up with the server down shows lost_connection_to_host.
        String message = CommonUtilities.isNetworkAvailable(getActivity())
                ? getResources().getString(R.string.lost_connection_to_host)
                : getResources().getString(R.string.no_internet_connection);
        CommonUtilities.showMessageDialog(getActivity(), message, false);
    }

    /**
     * Also called by PanicEventTask after an acknowledge succeeds, so the screen shows the new
     * state from the server.
     */
    public void loadPanicDetail() {
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            new PanicEventTask(panicDetailAction).execute();
        } else {
            showConnectionError();
        }
    }

    private void checkStoragePermissionAndOpen() {
        // An empty or missing URL does nothing; slots without a photo are hidden by
        // showPanicDetail.
        if (downloadUrl == null || downloadUrl.isEmpty()) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadOrOpen(downloadUrl);
        } else {
            // Request code 102 is the one onRequestPermissionsResult checks before it resumes the
            // open.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied or empty results do nothing, so the photo stays closed until it is tapped again
        // and permission is granted.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadOrOpen(downloadUrl);
        }
    }

    /**
     * Opens a photo already in the public Downloads folder, or downloads it there first with the
     * $26 thread, which opens it once DownloadManager reports success.
     */
    private void downloadOrOpen(String url) {
        String type = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + url.substring(url.lastIndexOf("/") + 1));
        // Any Downloads file with the same name is opened as is, without downloading, even if it
        // came from another URL.
        if (file.exists()) {
            openFile(file, type);
        } else {
            ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.txt_title_downloading),
                    getResources().getString(R.string.txt_document_downloading), true);
            // The thread gets the fragment, URL, target file, type and progress dialog, and starts
            // at once.
            new PanicEventDetailsNewFragment$26(this, url, file, type, progressDialog).start();
        }
    }

    /**
     * Called by the download poll on success.
     */
    void openFile(File file, String extension) {
        // The authority string must match the one the app's FileProvider is declared with, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getMimeTypeFromExtension returns null for an unknown extension, and the intent is then
        // sent with a null type.
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Without this flag the viewing app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_file_failed_open_msg), false);
        }
    }

    private void showPanicDetail() {
        senderNameView.setText(senderName);
        senderUnitView.setText(senderUnit);
        senderMobileView.setText(senderMobile);
        // A photo URL is used only when it is neither empty nor the text "null"; otherwise a
        // default picture is chosen by gender.
        if (!senderPhoto.isEmpty() && !senderPhoto.equals("null")) {
            imageLoader.displayImage(senderPhoto, senderPhotoView);
        } else if (senderGender.equalsIgnoreCase("F")) {
            senderPhotoView.setImageResource(R.drawable.default_photo_female_user);
        } else {
            senderPhotoView.setImageResource(R.drawable.default_photo_male_user);
        }

        locationView.setText(location);
        panicStartView.setText(panicStart);
        // An empty or "null" end time shows as "-".
        panicEndView.setText(panicEnd.isEmpty() || panicEnd.equals("null") ? "-" : panicEnd);
        contactsView.setText(contactNames.isEmpty() ? "-" : contactNames);

        // Only "Y" in any case counts as acknowledged; the text is built as txt_acknowledged, a
        // space, the capitalized type, a comma and the time, and the button is hidden.
        if (acknowledged.equalsIgnoreCase("Y")) {
            acknowledgedView.setText(getResources().getString(R.string.txt_acknowledged) + " " + CommonUtilities.capitalize(acknowledgedType) + ", " + acknowledgedTime);
            acknowledgeButton.setVisibility(View.GONE);
        } else {
            acknowledgedView.setText(getResources().getString(R.string.txt_not_acknowledged));
            acknowledgeButton.setVisibility(View.VISIBLE);
        }

        // The photo row is shown only if at least one of the four slots holds a usable URL.
        boolean hasPhoto = false;
        for (int i = 0; i < photos.length; i++) {
            if (photos[i] != null && !photos[i].isEmpty() && !photos[i].equals("null")) {
                imageLoader.displayImage(photos[i], photoViews[i]);
                photoViews[i].setVisibility(View.VISIBLE);
                hasPhoto = true;
            } else {
                photoViews[i].setVisibility(View.GONE);
            }
        }
        photosLayout.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the event (getPanicEventDetail2) or acknowledges it (acknowledgePanicIncident, then
     * reloads).
     */
    private class PanicEventTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fixed for the life of the task; onPostExecute uses it to choose between showing the
         * detail and reloading it.
         */
        private final String action;
        WebService webService = new WebService();

        PanicEventTask(String action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both actions send the same three keys; only the action differs.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for "true" in any case, so any other value
            // counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // An acknowledge parses no data; its success alone matters to onPostExecute.
            if (success && action == panicDetailAction) {
                try {
                    JSONArray dataArray = new JSONArray(response.get("data").toString());
                    // Each row overwrites the same fields, so with several rows the screen shows
                    // the last row's values.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);

                        // An empty section is skipped and its fields keep their earlier values.
                        if (!data.getString("SenderDetail").equalsIgnoreCase("")) {
                            JSONObject sender = new JSONObject(data.getString("SenderDetail"));
                            senderName = sender.getString("name");
                            senderGender = sender.getString("gender");
                            senderPhoto = sender.getString("photo");
                            senderMobile = sender.getString("mobile");
                            senderUnit = sender.getString("unit");
                        }

                        if (!data.getString("PanicDetail").equalsIgnoreCase("")) {
                            JSONObject panic = new JSONObject(data.getString("PanicDetail"));
                            location = panic.getString("location");
                            latitude = panic.getString("latitude");
                            longitude = panic.getString("longitude");
                            panicStart = panic.getString("panicStart");
                            panicEnd = panic.getString("panicEnd");
                            acknowledged = panic.getString("acknowledged");
                            acknowledgedType = panic.getString("acknowledgedType");
                            acknowledgedTime = panic.getString("acknowledgedTime");
                            for (int p = 0; p < photos.length; p++) {
                                // Keys photo1 to photo4 fill slots 0 to 3.
                                photos[p] = panic.getString("photo" + (p + 1));
                            }
                        }

                        // Reset for each row, so only the last row's contacts remain.
                        contactNames = "";
                        if (!data.getString("Contacts").equalsIgnoreCase("")) {
                            JSONArray contacts = new JSONArray(data.getString("Contacts"));
                            for (int c = 0; c < contacts.length(); c++) {
                                String name = contacts.getJSONObject(c).getString("name");
                                // Names are joined with ", ": Ann then Bob gives "Ann, Bob".
                                contactNames = contactNames.isEmpty() ? name : contactNames + ", " + name;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicEventDetailsNewFragment", "Fail to catch json data. ");
                }
            } else if (!success) {
                Log.e("PanicEventDetailsNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // isAdded stops a task that finishes after the fragment left its activity from
            // touching the views; a failed request only dismisses the dialog.
            if (isAdded() && success) {
                if (action == panicDetailAction) {
                    showPanicDetail();
                } else {
                    // The acknowledge succeeded, so the event is fetched again, and
                    // showPanicDetail then hides the button.
                    loadPanicDetail();
                }
            }
        }
    }
}
