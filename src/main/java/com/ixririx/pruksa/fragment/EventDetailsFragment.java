/*
 * Loads one event from the server with GetEventDetailTask and shows it, with one tappable row for
 * each attachment and each inquiry. onCreate works out the role from the session user type and
 * reads the event id, and onCreateView binds the views, sets the listeners and starts the load.
 * The background task stores the raw JSON parts and the parsed detail fields in instance fields,
 * and showEventDetail reads them after onPostExecute. Child screens open through openFragment,
 * which adds them on top, hides this fragment and pushes a back-stack entry, so going back returns
 * to this same instance. Attachment taps pass a storage permission check before downloadOrOpen.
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
 * Shows one community event (getEventDetail): its details, attachments and inquiries. Residents
 * ask the organiser a question from here; admins edit the event, see its participants and reply
 * to inquiries. Both reach the event's notices. Attachments are downloaded by DownloadThread and
 * opened when DownloadCheckRunnable sees the download finish.
 */
public class EventDetailsFragment extends Fragment {

    /**
     * DownloadThread and DownloadCheckRunnable post on this handler and keep their poll in
     * refreshRunnable, so both stay package-visible.
     */
    Handler handler = new Handler();
    /**
     * Removed from the handler in onDestroy, so no queued poll runs after the fragment is
     * destroyed.
     */
    Runnable refreshRunnable = null;

    /**
     * Sent as sAction to pick the event-detail query on the server.
     */
    private String getEventDetailAction = "getEventDetail";

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    /**
     * Starts false and is set by doInBackground from the reply's "success" value; onPostExecute
     * branches on it.
     */
    Boolean success = false;
    SessionManager sessionManager;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * userRole stays "" for any user type other than the four matched in onCreate, and it is sent
     * to the server as sType.
     */
    private String token = "", userType = "", userRole = "", eventId = "", fragmentFromRoot = "";
    /**
     * canManage starts true, so admins get the edit button unless a NEIGHBOUR_MANAGE_EVENT system
     * role entry says they cannot edit.
     */
    private boolean isAdmin = false, canManage = true;

    /**
     * Raw JSON text of the reply's parts, handed on to the screens opened from here. "null" means
     * the part is empty.
     */
    private String detailJson = "null", attachmentJson = "null", participantJson = "null", inquiryJson = "null";
    /**
     * Filled by the background task from the Detail array; when that array, or the data array,
     * holds several entries, the values from the last one remain.
     */
    private String eventName = "", eventStatus = "", eventType = "", eventPhoto = "", description = "", venue = "", remark = "",
            startDate = "", startTime = "", endDate = "", endTime = "", recurringDetail = "", requiredReg = "", regStart = "", regEnd = "",
            requiredFee = "", currency = "", amount = "";
    /**
     * Holds the tapped attachment so onRequestPermissionsResult can resume the same download after
     * the permission prompt.
     */
    private String downloadUrl = "", downloadType = "";

    private ImageButton backButton, editButton;
    private TextView hostNameView, eventNameView, statusView, dateView, timeView, venueView, descriptionView, remarkView,
            registrationView, feeView, participantsView, noticesView;
    private ImageView eventPhotoView;
    private LinearLayout attachmentLayout, inquiryLayout;
    private Button addInquiryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");

        // The match ignores case, so "staff" and "Owner" both make the user an admin. RESIDENT and
        // RESIDENTOWNER get the RESIDENT role but not admin.
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            userRole = "ADMIN";
            isAdmin = true;
        } else if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The id is kept as a string; it is sent to the server as iEventId and passed to child
            // screens either as text or parsed to an int, depending on the screen.
            eventId = bundle.getString("EventId");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("EventDetailsFragment", "bundle: " + bundle);
        }

        // The override applies only when the session has a system role and the manager map holds
        // NEIGHBOUR_MANAGE_EVENT; that entry's canEdit result then decides canManage.
        if (CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()
                && CommonUtilities.systemRoleManagers.containsKey("NEIGHBOUR_MANAGE_EVENT")) {
            canManage = CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").canEdit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        bindViews(view);
        setListeners();
        // The load runs each time the view is created, and it fills the views bound just above.
        loadEventDetail();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending download poll, so it cannot touch this fragment after destruction.
        handler.removeCallbacks(refreshRunnable);
    }

    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        editButton = (ImageButton) view.findViewById(R.id.img_edit);
        eventPhotoView = (ImageView) view.findViewById(R.id.img_event_photo);
        eventNameView = (TextView) view.findViewById(R.id.tv_event_name);
        statusView = (TextView) view.findViewById(R.id.tv_event_status);
        dateView = (TextView) view.findViewById(R.id.tv_event_date);
        timeView = (TextView) view.findViewById(R.id.tv_event_time);
        venueView = (TextView) view.findViewById(R.id.tv_venue);
        descriptionView = (TextView) view.findViewById(R.id.tv_description);
        remarkView = (TextView) view.findViewById(R.id.tv_remark);
        registrationView = (TextView) view.findViewById(R.id.tv_registration);
        feeView = (TextView) view.findViewById(R.id.tv_fee);
        participantsView = (TextView) view.findViewById(R.id.tv_participants);
        attachmentLayout = (LinearLayout) view.findViewById(R.id.ll_attachments);
        inquiryLayout = (LinearLayout) view.findViewById(R.id.ll_inquiries);
        noticesView = (TextView) view.findViewById(R.id.tv_notices);
        addInquiryButton = (Button) view.findViewById(R.id.btn_add_inquiry);

        hostNameView.setText(getResources().getString(R.string.txt_event));
        noticesView.setText(getResources().getString(R.string.txt_event_notices));
        addInquiryButton.setText(getResources().getString(R.string.txt_inquiry));
        // Edit needs both admin and canManage, while the inquiry button is only for non-admins.
        // For example, a STAFF user whose role cannot edit sees neither button.
        editButton.setVisibility(isAdmin && canManage ? View.VISIBLE : View.GONE);
        addInquiryButton.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The edit screen gets the raw Detail and Attachment JSON as they were last
                // loaded; before the load finishes they are still "null".
                bundle.putString("FRAGMENT_FROM", "EventDetailsFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("EventId", eventId);
                bundle.putBoolean("isEdit", true);
                bundle.putString("Detail", detailJson);
                bundle.putString("Attachments", attachmentJson);
                openFragment(new EventAddEditFragment(), bundle);
            }
        });

        addInquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = eventBundle();
                // These two screens receive the event id as an int, unlike the edit and reply
                // screens, which receive it as text.
                bundle.putInt("EventId", Integer.parseInt(eventId));
                openFragment(new EventDetailAddInquiryFragment(), bundle);
            }
        });

        noticesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = eventBundle();
                bundle.putInt("EventId", Integer.parseInt(eventId));
                openFragment(new EventNoticeListingFragment(), bundle);
            }
        });

        participantsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only admins see who joined, and only when someone did.
                if (isAdmin && !participantJson.equals("null")) {
                    Bundle bundle = eventBundle();
                    bundle.putString("Participant", participantJson);
                    openFragment(new EventDetailParticipantFragment(), bundle);
                }
            }
        });
    }

    /**
     * Builds the two origin keys that every child screen receives, so it knows which screen and
     * root it came from.
     */
    private Bundle eventBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "EventDetailsFragment");
        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
        return bundle;
    }

    /**
     * Uses add rather than replace, so this fragment keeps its view while hidden; popping the
     * "EventDetailsFragment" entry undoes the add and the hide together.
     */
    private void openFragment(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_container, fragment);
        transaction.hide(EventDetailsFragment.this);
        transaction.addToBackStack("EventDetailsFragment");
        transaction.commit();
    }

    /**
     * The two failure branches dismiss any open progress dialog before showing the connection
     * message, and they start no request.
     */
    public void loadEventDetail() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetEventDetailTask(getEventDetailAction, token, eventId, userRole).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private void showEventDetail() throws JSONException {
        // decodeText is applied only to free-text fields (name, venue, description, remark,
        // recurring detail), not to dates, times, currency or amount.
        eventNameView.setText(CommonUtilities.decodeText(eventName));
        // "C" shows cancelled and "I" shows expired, ignoring case; any other value, including "",
        // shows active.
        if (eventStatus.equalsIgnoreCase("C")) {
            statusView.setText(getResources().getString(R.string.txt_cancelled));
        } else if (eventStatus.equalsIgnoreCase("I")) {
            statusView.setText(getResources().getString(R.string.txt_expired));
        } else {
            statusView.setText(getResources().getString(R.string.txt_active));
        }
        // A recurring event runs from its start date to its end date; a one-off event has one date.
        if (eventType.equalsIgnoreCase("RECURRING")) {
            dateView.setText(startDate + " - " + endDate);
            timeView.setText(CommonUtilities.decodeText(recurringDetail));
        } else {
            dateView.setText(startDate);
            timeView.setText(startTime + " - " + endTime);
        }
        venueView.setText(CommonUtilities.decodeText(venue));
        // Only an empty string becomes "-"; any other value is decoded and shown.
        descriptionView.setText(description.isEmpty() ? "-" : CommonUtilities.decodeText(description));
        remarkView.setText(remark.isEmpty() ? "-" : CommonUtilities.decodeText(remark));
        // With requiredReg "Y" the row reads regStart, " - ", then regEnd. The fee row likewise
        // shows the currency, a space, then the amount, such as "USD 20"; any other flag shows
        // "-".
        registrationView.setText(requiredReg.equalsIgnoreCase("Y") ? regStart + " - " + regEnd : "-");
        feeView.setText(requiredFee.equalsIgnoreCase("Y") ? currency + " " + amount : "-");
        // Without a photo URL the image view keeps whatever the layout gives it.
        if (!eventPhoto.isEmpty() && !eventPhoto.equals("null")) {
            imageLoader.displayImage(eventPhoto, eventPhotoView);
        }

        // The count is the length of the participant array, for example 2 for a two-element array;
        // the text "null" gives 0 without parsing.
        int participantCount = participantJson.equals("null") ? 0 : new JSONArray(participantJson).length();
        participantsView.setText(getResources().getString(R.string.txt_total_num_participants) + " " + participantCount);

        // Clearing first stops a repeated load from adding the same rows twice.
        attachmentLayout.removeAllViews();
        if (!attachmentJson.equals("null")) {
            JSONArray attachments = new JSONArray(attachmentJson);
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                // Final copies for each row, so every click listener opens its own attachment
                // rather than the last one in the loop.
                final String file = attachment.getString("attachment");
                final String type = attachment.getString("attachmenttype");
                TextView row = new TextView(getActivity());
                row.setText(attachment.getString("attachmentname"));
                // setPadding takes pixels, so the spacing does not scale with screen density.
                row.setPadding(0, 12, 0, 12);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is saved in fields before the permission check, because a
                        // permission prompt finishes in a separate callback.
                        downloadUrl = file;
                        downloadType = type;
                        checkStoragePermissionAndOpen();
                    }
                });
                attachmentLayout.addView(row);
            }
        }

        inquiryLayout.removeAllViews();
        if (!inquiryJson.equals("null")) {
            JSONArray inquiries = new JSONArray(inquiryJson);
            for (int i = 0; i < inquiries.length(); i++) {
                JSONObject inquiry = inquiries.getJSONObject(i);
                final int inquiryId = inquiry.getInt("inquiryId");
                TextView row = new TextView(getActivity());
                row.setText(inquiry.getString("name") + " (" + inquiry.getString("createdtime") + ")\n"
                        + CommonUtilities.decodeText(inquiry.getString("message")));
                row.setPadding(0, 12, 0, 12);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = eventBundle();
                        bundle.putString("EventId", eventId);
                        bundle.putInt("InquirtId", inquiryId);
                        // The reply screen receives the whole inquiry JSON list as well as the id
                        // of the tapped inquiry.
                        bundle.putString("inquiryArr", inquiryJson);
                        // Only admins answer inquiries; residents read the replies.
                        bundle.putBoolean("hideReplyBox", !isAdmin);
                        openFragment(new EventDetailReplyInquiryFragment(), bundle);
                    }
                });
                inquiryLayout.addView(row);
            }
        }
    }

    private void checkStoragePermissionAndOpen() {
        // If the permission is already granted the file opens at once; otherwise the request uses
        // code 102, and onRequestPermissionsResult resumes the open.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadOrOpen(downloadUrl, downloadType);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from a cancelled prompt, does nothing, so the attachment is
        // not opened.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadOrOpen(downloadUrl, downloadType);
        }
    }

    /**
     * Opens the attachment from the public Downloads folder, downloading it there first when it
     * is not there yet.
     */
    private void downloadOrOpen(String url, String type) {
        // The local name is the URL text after the last "/", for example ".../files/a.pdf" becomes
        // Downloads/a.pdf; an existing file with that name is opened without downloading again.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + url.substring(url.lastIndexOf("/") + 1));
        if (file.exists()) {
            openFile(file, type);
        } else {
            ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.txt_title_downloading),
                    getResources().getString(R.string.txt_document_downloading), true);
            // The thread gets this fragment, the target file and the progress dialog, so it can
            // report back for openFile.
            new DownloadThread(this, url, file, type, progressDialog).start();
        }
    }

    /**
     * Called by DownloadCheckRunnable on success, with the attachment type that DownloadThread
     * keeps as fileName.
     */
    void openFile(File file, String fileType) {
        // The authority must match a FileProvider declared by the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the lowercased attachment type, for example "PDF" becomes
        // application/pdf; an unknown type gives a null MIME type.
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_file_failed_open_msg), false);
        }
    }

    private class GetEventDetailTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, eventId, type;
        WebService webService = new WebService();

        GetEventDetailTask(String action, String token, String eventId, String type) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // sType carries userRole, so the server knows whether an admin or a resident is
            // asking.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", type);

            response = webService.sendRequest(requestParams);
            // As with the delete tasks, only the text "true" in any case counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // "data" holds an array whose elements each carry four parts; getString
                    // returns a nested array as its JSON text and a JSON null as "null", which is
                    // the text the display checks for.
                    JSONArray dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        detailJson = data.getString("Detail");
                        attachmentJson = data.getString("Attachment");
                        participantJson = data.getString("Participant");
                        inquiryJson = data.getString("Inquiry");

                        // Detail is itself a JSON array; each entry overwrites the same fields, so
                        // the last entry is the one shown.
                        JSONArray detailArray = new JSONArray(detailJson);
                        for (int j = 0; j < detailArray.length(); j++) {
                            JSONObject detail = detailArray.getJSONObject(j);
                            eventName = detail.getString("eventName");
                            description = detail.getString("eventDesc");
                            venue = detail.getString("eventVenue");
                            remark = detail.getString("eventRemark");
                            eventType = detail.getString("eventType");
                            eventStatus = detail.getString("eventStatus");
                            eventPhoto = detail.getString("eventPhoto");
                            startDate = detail.getString("eventStartDate");
                            startTime = detail.getString("eventStartTime");
                            endDate = detail.getString("eventEndDate");
                            endTime = detail.getString("eventEndTime");
                            recurringDetail = detail.getString("recurringDetail");
                            requiredReg = detail.getString("requiredReg");
                            regStart = detail.getString("regStart");
                            regEnd = detail.getString("regEnd");
                            requiredFee = detail.getString("requiredFee");
                            currency = detail.getString("currency");
                            amount = detail.getString("amount");
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is logged but success stays true, so onPostExecute still calls
                    // showEventDetail with whatever fields were set before the error.
                    e.printStackTrace();
                    Log.d("EventDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check, so the progress dialog closes even if the
            // fragment has left.
            CommonUtilities.dismissProgressDialog();

            // Skips all UI work when the fragment is no longer attached, since getActivity may
            // then be null.
            if (isAdded()) {
                if (success) {
                    try {
                        showEventDetail();
                    } catch (JSONException e) {
                        // A JSON error in showEventDetail stops the rendering part way, so the
                        // rows built before the failing entry stay on screen.
                        e.printStackTrace();
                    }
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_no_result), false);
                }
            }
        }
    }
}
