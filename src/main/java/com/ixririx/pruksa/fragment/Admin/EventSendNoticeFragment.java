/*
 * Lets an admin write a notice for one event, choose recipient groups, attach files and send it to
 * the server. Pressing send validates the form, and then GetEventStatusTask fetches the event's
 * details. Its onPostExecute blocks the send with a dialog when the event is expired, cancelled or
 * under way; otherwise it calls sendNotice. AddEventNoticeTask posts the message and shows the
 * outcome, and once the server returns a notice id it starts one AddEventAttachmentTask per picked
 * file. The three tasks share the requestParams, response and isSuccess fields, and event flags
 * set by one status check carry into the next send attempt.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.EventDetailsFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole state of one send screen in fields: view references, the recipient and
 * attachment lists the user builds, and the event details and flags that GetEventStatusTask fills
 * before sendNotice may run. Its inner tasks write server results back into these same fields
 * instead of returning them.
 */
public class EventSendNoticeFragment extends Fragment {

    private ScrollView noticeScrollView;
    private LinearLayout noticeLayout;
    private LinearLayout recipientResidentLayout;
    private LinearLayout recipientUnitOwnerLayout;
    private LinearLayout recipientParticipantsLayout;
    private LinearLayout recipientsLayout;
    private LinearLayout recipientErrorLayout;
    private EditText informEditText;
    private TextView hostNameText;
    private ImageButton navigateBackButton;
    private ImageButton addAttachmentButton;
    private TextView charCountText;
    private ImageView participantsImage;
    private ImageView unitOwnerImage;
    private ImageView residentImage;
    private TextView participantsText;
    private TextView unitOwnerText;
    private TextView residentText;
    private Button sendButton;

    // Recyclerview
    private RecyclerView attachmentRecyclerView;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private RecyclerView.Adapter attachmentAdapter;

    /**
     * Holds the last dialog built by showUploadErrorDialog or showEventStatusDialog. Each OK
     * listener dismisses whatever this field holds at click time, so building a newer dialog
     * replaces the reference the older one would close.
     */
    private AlertDialog dialog;

    private String addNoticeAction = "addEventNotice";
    private String addAttachmentAction = "addEventAttachment";
    /**
     * These action names go out as sAction. fetchEventStatus passes this very field, and
     * GetEventStatusTask compares against it by reference.
     */
    private String getEventDetailAction = "getEventDetail";

    // server response
    HashMap<String, Object> response;
    /**
     * Written by each task's doInBackground and read in its onPostExecute. The three tasks share
     * it, so it holds the value from whichever request wrote it last.
     */
    Boolean isSuccess;
    JSONArray eventDataArray;
    String errorMessage;

    /**
     * GetEventStatusTask and AddEventNoticeTask add keys to this object without clearing it first.
     * AddEventAttachmentTask replaces it with a fresh instance before each upload.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * eventId comes from the EventId argument and is 0 when that argument is absent. noticeId is
     * set from the reply to AddEventNoticeTask and becomes the iTypeId of every attachment upload.
     */
    private int noticeId, eventId;
    /**
     * Raw strings from the event's Detail rows, filled by GetEventStatusTask. They stay null until
     * a successful status fetch returns at least one row.
     */
    private String eventStatus, eventType, eventStartDate, eventEndDate, eventStartTime, eventEndTime, requiredRegistration, registrationStart, registrationEnd;
    private boolean isRegistrationRequired = false;
    private boolean isRecurring = false;
    private boolean isEventHappening = false;
    private boolean isRegistrationClosed = false;
    private boolean isEventActive = false;
    private boolean isEventExpired = false;
    private boolean isEventCancelled = false;

    // session manager
    SessionManager sessionManager;
    /**
     * Session values read in onCreate. The token is sent with every request.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Set to ADMIN for the Owner and Staff user types, and left empty for any other type.
     */
    private String adminRole = "";

    // selected recipients and attachments
    private ArrayList<String> selectedRecipients = new ArrayList<>();
    /**
     * Each map holds attachmentType (the extension), attachmentFile (the full path) and
     * attachmentName (the last path segment). AttachmentAdapter receives this same list, so its
     * remove button shrinks it, and both the five-file cap and the uploads see the change.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    /**
     * Copied from the arguments. fragmentFromRoot decides how far the back stack is popped and
     * whether OK simply goes back.
     */
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";
    /**
     * Path of the most recent pick. Each chooser result overwrites it.
     */
    private String attachmentPath = "";
    private String noticeMessage; // inputted message
    /**
     * The comma-joined recipient codes are built on send and kept here until the status check
     * calls sendNotice.
     */
    private String recipientsString = "";

    /**
     * Private preferences file. The boolean keyed by the permission name turns true once
     * pickAttachment has asked for storage access.
     */
    private SharedPreferences permissionPreferences;
    private boolean storagePermissionAsked = false;

    /**
     * One-element array. Index 0 is what every permission check and the asked-before flag use.
     */
    String[] storagePermissions  = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @SuppressLint("NewApi")
    public static String getRealPathFromUri(final Context context, Uri uri) {

        // check here to KITKAT or new version
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;
        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // External-storage document ids have the form volume:relative-path, and only the
                // part after the colon is kept. An id with no colon throws here; the caller's
                // catch drops the pick.
                // Other volumes fall through to the resolver query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The download document id must parse as a long. A non-numeric id throws
                // NumberFormatException here, which the caller's catch absorbs.
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // Media ids have the form type:number. For a type other than image, video or
                // audio, the URI stays the document URI, but the _id selection is still applied.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The part after the colon picks the row by _id within the chosen table.
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        // Reached by rewritten document URIs, by external-storage documents on other volumes and
        // by plain content URIs.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                // A null cursor or a missing DATA column throws inside this try. The empty catch
                // turns both cases into a null return after finally closes any cursor.
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; an empty result falls through to null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * These three authority checks route getRealPathFromUri. A URI that matches none of them is
     * handled by its scheme alone.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Shows the shared one-button dialog for a type code: ANN when the notice request failed, ATT
     * when a picked file is too large, and SUC after a successful send. Codes match
     * case-insensitively. An unknown code keeps the alert icon and leaves the text as inflated.
     * Only SUC acts on OK beyond dismissing: it replaces the screen with EventDetailsFragment for
     * eventId.
     */
    private void showUploadErrorDialog(final String type) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptsView);
        builder.setCancelable(true);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        ImageView imageView = (ImageView) promptsView.findViewById(R.id.img_icon);
        Button okButton = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView infoTextView = (TextView) promptsView.findViewById(R.id.tv_msg);

        // The rounded backgrounds are applied only on API 21 and up; older devices keep the
        // layout's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imageView.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("ANN")) {
                String message = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                infoTextView.setText(message);
            } else if (type.equalsIgnoreCase("ATT")) {
                String message = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                infoTextView.setText(message);
            } else if (type.equalsIgnoreCase("SUC")) {
                imageView.setImageResource(R.drawable.dialog_icon_thick);
                String message = getResources().getString(R.string.txt_send_notice_success_msg);
                infoTextView.setText(message);
            }
        } catch (Exception ex) {
            Log.e("EventSendNoticeFragment", ex.getMessage() + "");
        }

        dialog = builder.create();
        // A transparent window background lets the inflated layout's drawable form the visible
        // shape of the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (type.equalsIgnoreCase("SUC")) {

                    EventDetailsFragment newFragment = new EventDetailsFragment();

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "EventSendNoticeFragment");
                    args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    args.putString("EventId", String.valueOf(eventId));

                    newFragment.setArguments(args);

                    // From NotificationFragment the whole back stack is cleared. Otherwise every
                    // entry from index 1 up is popped and entry 0 stays. The pop is queued before
                    // the transaction below commits, so it runs first.
                    if (fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) popBackStackTo(0);
                    else popBackStackTo(1);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, newFragment);
                    // The new entry takes this fragment's name on the back stack.
                    transaction.addToBackStack("EventSendNoticeFragment");
                    transaction.commit();
                }

            }

        });

    }

    /**
     * Explains why a notice can't be sent. EXPIRED and STARTED match in any case, but CANCELLED
     * matches only in capitals. An unmatched status leaves just a leading space before the
     * contact-team text. The dialog can't be cancelled, so OK is the way out: it goes back when
     * the root is NotificationDialogActivity, and otherwise reopens EventDetailsFragment the same
     * way the SUC path does.
     */
    private void showEventStatusDialog(String eventStatus) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptsView);
        builder.setCancelable(false);

        LinearLayout layout = (LinearLayout) promptsView.findViewById(R.id.layout_root);
        ImageView imageView = (ImageView) promptsView.findViewById(R.id.img_icon);
        Button okButton = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView infoTextView = (TextView) promptsView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imageView.setImageResource(R.drawable.icon_alert);

            String message = "";
            if (eventStatus.equalsIgnoreCase("EXPIRED")) {
                message = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if (eventStatus.equals("CANCELLED")) {
                message = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if (eventStatus.equalsIgnoreCase("STARTED")) {
                message = getResources().getString(R.string.txt_unable_to_response_event_started);
            }
            // Appended in every case, so each message ends with the contact-team sentence.
            message += " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);

            infoTextView.setText(message);
        } catch (Exception ex) {
            Log.e("EventSendNoticeFragment", ex.getMessage() + "");
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (fragmentFromRoot.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    EventDetailsFragment newFragment = new EventDetailsFragment();

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "EventSendNoticeFragment");
                    args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    args.putString("EventId", String.valueOf(eventId));

                    newFragment.setArguments(args);

                    if (fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) popBackStackTo(0);
                    else popBackStackTo(1);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, newFragment);
                    transaction.addToBackStack("EventSendNoticeFragment");
                    transaction.commit();
                }

            }

        });

    }

    /**
     * Pops every entry from the given index up to the top, inclusive, using that entry's id. Index
     * 0 empties the stack and index 1 keeps the first entry. When the stack is not empty, the
     * index must be below the entry count.
     */
    private void popBackStackTo(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(
                    fm.getBackStackEntryAt(index).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
        }
    }

    /**
     * Shows the picked files as a horizontal strip, with one icon, one name and a remove button
     * per entry. It works on the fragment's list itself, not on a copy.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        /**
         * Replaced by the constructor argument.
         */
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoImage;
            public ImageView removeImage;
            public TextView attachNameText;

            public ViewHolder(View itemView) {
                super(itemView);
                photoImage = (ImageView) itemView.findViewById(R.id.img_photo);
                removeImage = (ImageView) itemView.findViewById(R.id.img_remove);
                attachNameText = (TextView) itemView.findViewById(R.id.tv_attach_name);
            }

        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // The extension is matched case-insensitively, so plan.PDF gets the pdf icon. png and
            // jpg are the only image types, and anything unlisted, such as jpeg, gets the generic
            // icon.
            String attachIcon = attachments.get(position).get("attachmentType");
            String attachName = attachments.get(position).get("attachmentName");
            String attachmentId = attachments.get(position).get("attachmentId");

            if (attachIcon.equalsIgnoreCase("doc") || attachIcon.equalsIgnoreCase("docx")) {
                holder.photoImage.setImageResource(R.drawable.resources_doc);
            } else if (attachIcon.equalsIgnoreCase("xls") || attachIcon.equalsIgnoreCase("xlsx")) {
                holder.photoImage.setImageResource(R.drawable.resources_excel);
            } else if (attachIcon.equalsIgnoreCase("ppt") || attachIcon.equalsIgnoreCase("pptx")) {
                holder.photoImage.setImageResource(R.drawable.resources_ppt);
            } else if (attachIcon.equalsIgnoreCase("pdf")) {
                holder.photoImage.setImageResource(R.drawable.resources_pdf);
            } else if (attachIcon.equalsIgnoreCase("txt")) {
                holder.photoImage.setImageResource(R.drawable.resources_txt);
            } else if (attachIcon.equalsIgnoreCase("png") || attachIcon.equalsIgnoreCase("jpg")) {
                holder.photoImage.setImageResource(R.drawable.resources_image);
            } else if (attachIcon.equalsIgnoreCase("avi") || attachIcon.equalsIgnoreCase("flv") || attachIcon.equalsIgnoreCase("wmv")
                    || attachIcon.equalsIgnoreCase("mov") || attachIcon.equalsIgnoreCase("mp4")) {
                holder.photoImage.setImageResource(R.drawable.resources_video);
            } else {
                holder.photoImage.setImageResource(R.drawable.resources_other);
            }

            holder.removeImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The position is read from the holder at click time rather than from the
                    // bound position. The whole list is then rebound.
                    attachments.remove(holder.getAdapterPosition());

                    notifyDataSetChanged();
                }

            });

            holder.attachNameText.setText(attachName);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment3, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);

            return viewHolder;
        }

    }

    // Open when attachment upload component click.
    private void openFileChooser() {
        // The same chooser as pickAttachment's granted branch; request code 1 brings the result to
        // onActivityResult. Used once permission arrives through onRequestPermissionsResult or the
        // settings screen.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isFilePickerOpened = true;
    }

    /**
     * First step after a valid send: the status reply, judged in GetEventStatusTask.onPostExecute,
     * decides whether sendNotice runs. With no network or no reachable host it shows a message and
     * nothing is sent. The connection-lost flag is cleared only when the task starts.
     */
    private void fetchEventStatus(int eventId) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new GetEventStatusTask(getEventDetailAction, token, eventId, "ADMIN").execute();

                CommonUtilities.isConnectionLost = false;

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

    /**
     * Inflates the form, binds the views and then wires the listeners. setListeners needs the
     * views that initViews found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_event_send_notice, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(fragmentView);

        setListeners();

        return fragmentView;
    }

    /**
     * Handles two results: code 1 from the file chooser on RESULT_OK, and code 103 from the app
     * settings screen in the non-OK branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {

                try {

                    // data is read only on RESULT_OK. Any throw below, from a null path to a name
                    // with no dot, lands in the catch, and the pick is dropped.
                    Uri uri = data.getData();
                    attachmentPath = getRealPathFromUri(getActivity(), uri);

                    File file = new File(attachmentPath);
                    // Compared in bytes, so any file over 25 MiB is rejected. A null path from
                    // getRealPathFromUri makes new File throw,
                    // and the catch below drops the pick without any message.
                    Long fileSize = file.length();

                    HashMap<String, String> attachment = new HashMap<>();

                    if (fileSize > 25L * 1048576) {
                        showUploadErrorDialog("ATT");
                    } else {
                        // For a path with no dot, lastIndexOf returns -1 and substring(-1) throws
                        // here before anything is added.
                        Log.d("EventSendNoticeFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        // Example: /storage/Download/plan.v2.PDF gives the type PDF and the name
                        // plan.v2.PDF, because both cuts use the last separator.
                        attachment.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        attachment.put("attachmentFile", attachmentPath);
                        attachment.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));

                        attachments.add(attachment);

                        // A new adapter over the same list is set on each pick.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecyclerView.setAdapter(attachmentAdapter);

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        } else if (requestCode == 103){ //check whether grant request fail or not
            if (ContextCompat.checkSelfPermission(getActivity(),storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFileChooser();
            }
        }

    }

    /**
     * Handles request 102, made from pickAttachment or from a retry dialog. A grant opens the
     * chooser. A denial with a rationale allowed shows a dialog whose ALLOW asks again with 102.
     * This repeats until a grant, or until a denial without a rationale, which ends in a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openFileChooser();

            } else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) { //Show permission explanation dialog...
                    android.app.AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage("This lets Nestvale store and access information like photos on your phone and its SD card.");

                    alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Permission is denied by the user
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertBuilder.show();

                } else {
                    // Permission is denied by the user
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }

            }

        }

    }

    /**
     * Starts one upload of filePath under type NOTICE, with typeId as the notice id.
     * AddEventNoticeTask calls it once per attachment. The same connectivity checks as sendNotice
     * apply, and a failed check shows its message for that file.
     */
    public void uploadAttachment(String filePath, int typeId) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new AddEventAttachmentTask(addAttachmentAction, token, "NOTICE", typeId, filePath).execute();

                CommonUtilities.isConnectionLost = false;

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

    /**
     * Last step of the send flow. GetEventStatusTask.onPostExecute calls it when the event is not
     * expired, not cancelled and not under way. recipients is a comma-joined code list such as
     * PARTICIPANT,RESIDENT.
     */
    public void sendNotice(String noticeMessage, String recipients) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new AddEventNoticeTask(addNoticeAction, token, eventId, noticeMessage, recipients).execute();

                CommonUtilities.isConnectionLost = false;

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

    /**
     * Finds every view, sets up the horizontal attachment strip and writes the starting counter
     * text.
     */
    public void initViews(View view) {

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        noticeLayout = (LinearLayout) view.findViewById(R.id.ll_notice);
        informEditText = (EditText) view.findViewById(R.id.edt_inform);
        recipientParticipantsLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_participants);
        recipientUnitOwnerLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_unit_owner);
        recipientResidentLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_resident);
        charCountText = (TextView) view.findViewById(R.id.tv_count_inform_char);
        participantsImage = (ImageView) view.findViewById(R.id.img_participants);
        unitOwnerImage = (ImageView) view.findViewById(R.id.img_unit_owner);
        residentImage = (ImageView) view.findViewById(R.id.img_resident);
        participantsText = (TextView) view.findViewById(R.id.tv_participants);
        unitOwnerText = (TextView) view.findViewById(R.id.tv_unit_owner);
        residentText = (TextView) view.findViewById(R.id.tv_resident);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        recipientsLayout = (LinearLayout) view.findViewById(R.id.ll_recipients);
        recipientErrorLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_error);
        attachmentRecyclerView = (RecyclerView) view.findViewById(R.id.rv_attachment);
        noticeScrollView = (ScrollView) view.findViewById(R.id.sv_notice);
        sendButton = (Button) view.findViewById(R.id.btn_send);

        attachmentRecyclerView.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(attachmentLayoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_send_notice));

        // The form starts with participants selected, so a first tap on that row removes them.
        selectedRecipients.add("PARTICIPANT");

        // The [count] placeholder shows 0 until the text watcher updates it.
        charCountText.setText(getResources().getString(R.string.txt_count_event_description_and_detail_characters).replace("[count]", "0"));
    }

    /**
     * Reads the session values and the arguments before the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPreferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        // The keys token, userid, companyid and usertype come from the session map. userType is
        // dereferenced below, so it must be present.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // get admin role
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");

        if (isOwner || isStaff) {
            adminRole = "ADMIN";
        }

        // get receive value from previous fragment
        Bundle bundle = this.getArguments();
        // Without arguments, eventId stays 0 and the two root strings stay empty. getInt also
        // returns 0 when EventId is missing.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            eventId = bundle.getInt("EventId");

            Log.d("EventSendNoticeFragment", "bundle: " + bundle);
        }

    }

    /**
     * Closes the soft keyboard for the window that the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the file chooser when storage permission is held. Otherwise it takes one of three
     * paths: a rationale dialog when the system allows one, a dialog pointing to app settings when
     * the stored flag shows access was asked before, or a direct request with code 102 on the
     * first ask.
     */
    public void pickAttachment(){

        // Used only in the granted branch.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(),storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),storagePermissions[0])) {
                // Show permission explanation dialog...
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b>" + "<br/>" + "This lets Nestvale storage and access information like photos on your phone and its SD card."));

                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });

                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Permission is denied by the user
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                alertBuilder.show();

            } else if (permissionPreferences.getBoolean(storagePermissions[0], false)) {
                // Show permission explanation dialog...
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b>" + "<br/>" + "This lets Nestvale storage and access information like photos on your phone and its SD card." + "<br/><br/>" +
                        "To enable this, click App Settings below and activate Storage under the Permissions menu."));

                // The settings screen returns to onActivityResult with code 103, which opens the
                // chooser if permission was granted there.
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        // Permission is denied by the user
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();

                    }
                });

                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Permission is denied by the user
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                alertBuilder.show();

            } else {
                // First ask: the result comes back to onRequestPermissionsResult with code 102.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Mark permission as asked...
            SharedPreferences.Editor editor = permissionPreferences.edit();
            // Recorded after any of the three branches. The next time permission is missing and no
            // rationale is allowed, the settings dialog shows instead of a direct request.
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        }
        else{
            //Have permission, do the thing!
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.isFilePickerOpened = true;
        }
    }

    /**
     * Wires the three recipient rows to one toggle listener and keeps the character counter
     * current. It also hides the keyboard on touches and on focus loss, and starts the send flow
     * from the send button.
     */
    public void setListeners() {

        recipientParticipantsLayout.setOnClickListener(recipientClickListener);
        recipientUnitOwnerLayout.setOnClickListener(recipientClickListener);
        recipientResidentLayout.setOnClickListener(recipientClickListener);

        informEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                String charText = getResources().getString(R.string.txt_count_event_description_and_detail_characters);
                // Counts characters, not words: 42 typed characters replace [count] with 42.
                charCountText.setText(charText.replace("[count]", String.valueOf(charSequence.length())));

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        noticeLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                // Returning false leaves the touch to the view, so scrolling and clicks still
                // work.
                return false;
            }

        });

        noticeScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }

        });

        informEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {

                if (!b) {
                    hideKeyboard(view);
                }

            }

        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Pops this fragment; the action bar is hidden again after the pop is queued.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }

        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                // The check uses the current list size, so removing a file from the strip frees a
                // slot. A sixth pick is refused with a toast.
                if (attachments.size() >= 5) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg), Toast.LENGTH_SHORT).show();
                } else {
                    pickAttachment();
                }

            }

        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                informEditText.setError(null);

                recipientErrorLayout.setVisibility(View.GONE);

                boolean cancel = false;
                View focusView = null;

                recipientsString = "";
                noticeMessage = informEditText.getText().toString();

                // An empty recipient list takes precedence over an empty message: only the
                // recipient error shows, and the message is not checked.
                if (selectedRecipients.size() == 0) {
                    cancel = true;
                    recipientErrorLayout.setVisibility(View.VISIBLE);
                } else {

                    // TextUtils.isEmpty is true only for no characters, so a message made only of
                    // spaces passes.
                    if (TextUtils.isEmpty(noticeMessage)) {
                        informEditText.setError(getString(R.string.error_field_required));
                        focusView = informEditText;
                        cancel = true;
                    }

                }

                // With a field error, focus moves to the message. With only the recipient error,
                // the error row takes focus and a toast appears.
                if (cancel) {

                    if (focusView != null) {
                        focusView.requestFocus();
                    } else {
                        recipientErrorLayout.requestFocusFromTouch();

                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    if (selectedRecipients.size() > 0) {

                        // Codes are joined in the order they were selected. For example,
                        // PARTICIPANT then RESIDENT gives PARTICIPANT,RESIDENT.
                        for (int i = 0; i < selectedRecipients.size(); i++) {
                            recipientsString += selectedRecipients.get(i);

                            if (i != selectedRecipients.size() - 1) {
                                recipientsString += ",";
                            }

                        }

                    }

                    Log.d("EventSendNoticeFragment", "selected recipient: " + recipientsString);

                    // The notice is not sent here; the status check decides whether it goes out.
                    fetchEventStatus(eventId);
                }

            }

        });

    }

    /**
     * Toggles one recipient code per row: PARTICIPANT, RESIDENTOWNER or RESIDENT. Selected rows
     * get the blue icon and white text, and unselected rows get the plain icon and grey text.
     * After each tap, the error row shows only while no code is selected.
     */
    private View.OnClickListener recipientClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String isSelectedRecipient = "";
            int removeIndex = 0;
            switch (v.getId()) {

                case R.id.ll_recipient_participants:

                    isSelectedRecipient = "PARTICIPANT";

                    if (!selectedRecipients.contains(isSelectedRecipient)) {
                        participantsImage.setImageResource(R.drawable.icn_poll_committee_blue);
                        participantsText.setTextColor(Color.parseColor("#ffffff"));

                        // register selected recipient
                        selectedRecipients.add(isSelectedRecipient);

                    } else {
                        participantsImage.setImageResource(R.drawable.icn_poll_committee);
                        participantsText.setTextColor(Color.parseColor("#999999"));

                        // remove selected recipient
                        removeIndex = selectedRecipients.indexOf(isSelectedRecipient);
                        // remove(int) removes by index. indexOf finds a valid index here because
                        // contains returned true.
                        selectedRecipients.remove(removeIndex);
                    }

                    break;

                case R.id.ll_recipient_unit_owner:

                    isSelectedRecipient = "RESIDENTOWNER";

                    if (!selectedRecipients.contains(isSelectedRecipient)) {
                        unitOwnerImage.setImageResource(R.drawable.icn_poll_unitowner_blue);
                        unitOwnerText.setTextColor(Color.parseColor("#ffffff"));

                        // register selected recipient
                        selectedRecipients.add(isSelectedRecipient);

                    } else {
                        unitOwnerImage.setImageResource(R.drawable.icn_poll_unitowner);
                        unitOwnerText.setTextColor(Color.parseColor("#999999"));

                        // remove selected recipient
                        removeIndex = selectedRecipients.indexOf(isSelectedRecipient);
                        selectedRecipients.remove(removeIndex);
                    }

                    break;

                case R.id.ll_recipient_resident:

                    isSelectedRecipient = "RESIDENT";

                    if (!selectedRecipients.contains(isSelectedRecipient)) {
                        residentImage.setImageResource(R.drawable.icn_poll_resident_blue);
                        residentText.setTextColor(Color.parseColor("#ffffff"));

                        // register selected recipient
                        selectedRecipients.add(isSelectedRecipient);

                    } else {
                        residentImage.setImageResource(R.drawable.icn_poll_resident);
                        residentText.setTextColor(Color.parseColor("#999999"));

                        // remove selected recipient
                        removeIndex = selectedRecipients.indexOf(isSelectedRecipient);
                        selectedRecipients.remove(removeIndex);
                    }

                    break;

            }

            if (selectedRecipients.size() > 0) {
                recipientErrorLayout.setVisibility(View.GONE);
            } else {
                recipientErrorLayout.setVisibility(View.VISIBLE);
            }

        }

    };

    /**
     * Sends the notice, reads the new notice id, shows the outcome and starts the attachment
     * uploads. The progress dialog opened in onPreExecute closes in onPostExecute.
     */
    private class AddEventNoticeTask extends AsyncTask<Void, Void, Void> {

        WebService api = new WebService();

        private final String action;
        private final String token;
        private final int eventId;
        private final String participant;
        private final String message;
        private boolean noticeCreated = false;

        AddEventNoticeTask(String action, String token, int eventId, String message, String participant) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.participant = participant;
            // The message is passed through CommonUtilities.encodeText at construction, before any
            // request is built.
            this.message = CommonUtilities.encodeText(message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // These keys go into the shared requestParams, which is not cleared first. Keys from
            // the previous request that used it, such as the status request's sType, are sent too.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");
            requestParams.put("iEventId", eventId);
            requestParams.put("sMessage", message);
            requestParams.put("sParticipant", participant);

            response = api.sendRequest(requestParams);
            // success is read as text, so only a value spelling true, in any case, counts.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {

                try {
                    eventDataArray = new JSONArray(response.get("data").toString());

                    // When data holds several objects, the last object's noticeId wins.
                    for (int x = 0; x < eventDataArray.length(); x++) {
                        JSONObject i_object = eventDataArray.getJSONObject(x);

                        noticeId = i_object.getInt("noticeId");
                    }

                    // Set only if the whole data array parsed. A JSONException leaves it false,
                    // which stops the uploads even though isSuccess is true.
                    noticeCreated = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventSendNoticeFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("EventSendNoticeFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // getResources and the dialog need an attached fragment, so nothing is shown once the
            // fragment is detached.
            if (isAdded()) {

                // The dialog follows the server's success flag, not whether the notice id was
                // read.
                if (isSuccess) {
                    showUploadErrorDialog("SUC");
                } else {
                    showUploadErrorDialog("ANN");
                }

                // Uploads start after the result dialog is shown, one task per entry, and each
                // carries the same noticeId.
                if (noticeCreated && attachments.size() > 0) {

                    for (int i = 0; i < attachments.size(); i++) {
                        uploadAttachment(attachments.get(i).get("attachmentFile"), noticeId);
                    }

                }

            }

        }

    }

    /**
     * Uploads one file as attachment1 for the notice given by typeId, with sType set to the passed
     * type.
     */
    private class AddEventAttachmentTask extends AsyncTask<Void, Void, Void> {

        WebService api = new WebService();

        private final String action;
        private final String token;
        private final String type;
        private final String filePath;
        private final int typeId;

        AddEventAttachmentTask(String action, String token, String type, int typeId, String filePath) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.typeId = typeId;
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh params object keeps the file parts and keys of earlier requests out of this
            // upload.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("iTypeId", typeId);
            requestParams.put("sRequestType", "POST");

            // An empty path sends the request with no file part. A file that can't be opened is
            // skipped after the stack trace, and the request still goes out.
            if (!filePath.equals("")) {
                try {
                    requestParams.put("attachment1", new File(filePath));
                } catch (FileNotFoundException exception) {
                    exception.printStackTrace();
                }
            }

            response = api.sendRequest(requestParams);
            // Writes the shared isSuccess, the same field the other tasks read.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!isSuccess) {
                Log.e("EventSendNoticeFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {

                if (isSuccess) {

                } else {

                }

            }

        }

    }

    /**
     * Fetches the event's details for the ADMIN view, then decides in onPostExecute whether the
     * pending notice may be sent.
     */
    private class GetEventStatusTask extends AsyncTask<Void, Void, Void> {

        WebService api = new WebService();

        private final String action;
        private final String token;
        private final int eventId;
        private final String type;

        GetEventStatusTask(String action, String token, int eventId, String type) {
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
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", type);

            response = api.sendRequest(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            // The error entry is read on every reply, whether it succeeded or not.
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {

                try {
                    // Compared by reference. fetchEventStatus passes the getEventDetailAction
                    // field itself, so this branch runs for calls from there.
                    if (action == getEventDetailAction) {
                        eventDataArray = new JSONArray(response.get("data").toString());

                        for (int x = 0; x < eventDataArray.length(); x++) {
                            JSONObject i_object = eventDataArray.getJSONObject(x);

                            JSONArray detailArray = new JSONArray(i_object.get("Detail").toString()); // details data array

                            // Every Detail row of every data object overwrites the same fields, so
                            // the last row wins.
                            for (int ii = 0; ii < detailArray.length(); ii++) {

                                JSONObject j_object = detailArray.getJSONObject(ii);

                                eventStatus = j_object.getString("eventStatus");
                                eventType = j_object.getString("eventType");
                                eventStartDate = j_object.getString("eventStartDate");
                                eventStartTime = j_object.getString("eventStartTime");
                                eventEndDate = j_object.getString("eventEndDate");
                                eventEndTime = j_object.getString("eventEndTime");
                                requiredRegistration = j_object.getString("requiredReg");
                                registrationStart = j_object.getString("regStart");
                                registrationEnd = j_object.getString("regEnd");

                            } // end details array loop

                        } // end jsonarray loop
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventSendNoticeFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("EventSendNoticeFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            Log.d("EventSendNoticeFragment", "status: " + isSuccess);

            // A failed fetch leads to nothing more: the progress dialog closes, and no message or
            // send follows.
            if (isSuccess) {

                try {

                    // convert data
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);      // date
                    // Dates parse as day, English month abbreviation and year. Times add a 12-hour
                    // clock with AM or PM, for example 09:30 PM.
                    SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);     // date & time

                    // Each default is the moment the Date is created. A parse failure skips the
                    // parses after it, so those values keep that moment.
                    Date eventDate = new Date();
                    Date eventLastDate = new Date();
                    Date registrationEndDate = new Date();
                    Date eventStartDateTime = new Date();
                    Date eventEndDateTime = new Date();

                    // both times are read on the start date
                    String eventStartDateStr = eventStartDate + ", " + eventStartTime;
                    String eventEndDateStr = eventStartDate + ", " + eventEndTime;

                    try {
                        eventDate = simpleDateFormat.parse(eventStartDate);

                        if (!eventEndDate.equals("")) {
                            eventLastDate = simpleDateFormat.parse(eventEndDate);
                        }
                        if (!registrationStart.equals("")) simpleDateFormat.parse(registrationStart);
                        if (!registrationEnd.equals("")) registrationEndDate = simpleDateFormat.parse(registrationEnd);
                        // An empty time leaves the default, the moment of creation, in place.
                        if (!eventStartTime.equals("")) eventStartDateTime = simpleTimeFormat.parse(eventStartDateStr);
                        if (!eventEndTime.equals("")) eventEndDateTime = simpleTimeFormat.parse(eventEndDateStr);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // end convert data

                    // handle event details data
                    // check single / recurring event
                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    // check is registration required
                    if (requiredRegistration.equalsIgnoreCase("Y")) {
                        isRegistrationRequired = true;
                    } else {
                        isRegistrationRequired = false;
                    }

                    // check event status is active or not
                    Date today = new Date();
                    if (eventStatus.equalsIgnoreCase("A")) {
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // an expired or cancelled event gets its dialog below
                    if (isEventActive || isEventExpired || isEventCancelled) {

                        // check event is is currently happening or not
                        if (isRecurring) {

                            // Recurring events are compared by whole dates, with each day taken at
                            // midnight. The range starts at eventDate inclusive and runs to
                            // eventLastDate. Because of the grouping, the same-day test on
                            // eventLastDate stands outside the start check.
                            if (((today.compareTo(eventDate) > 0 || today.compareTo(eventDate) == 0) &&
                                    today.compareTo(eventLastDate) < 0) || simpleDateFormat.format(today).equals(simpleDateFormat.format(eventLastDate))) {
                                // With an empty eventEndDate, eventLastDate keeps its creation
                                // moment, which is on today's date unless midnight passes in
                                // between. The same-day test then matches, and a recurring event
                                // counts as happening whatever its start date.
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }

                        } else {

                            // Both ends are inclusive. Example: with a start of 09:00 AM and an
                            // end of 11:00 AM on the start date, a check at 10:15 AM that day
                            // counts as happening, so the STARTED dialog shows instead of the
                            // notice being sent.
                            if ((today.compareTo(eventStartDateTime) > 0 || today.compareTo(eventStartDateTime) == 0) && (today.compareTo(eventEndDateTime) < 0 || today.compareTo(eventEndDateTime) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }

                        }

                        // check registration is closed or not
                        if (isRegistrationRequired) {

                            // registrationEndDate is midnight at the start of that day, so
                            // registration counts as closed from the first moment after that
                            // midnight.
                            if (today.compareTo(registrationEndDate) > 0) {
                                isRegistrationClosed = true;
                            } else {
                                isRegistrationClosed = false;
                            }

                        } else {
                            isRegistrationClosed = false;
                        }

                        Log.d("EventSendNoticeFragment", "Response click: \n" +
                                "isEventExpired[" + isEventExpired + "]\n" +
                                "isEventCancelled[" + isEventCancelled + "]\n" +
                                "isEventHappening[" + isEventHappening + "]\n" +
                                "isRegClosed[" + isRegistrationClosed + "]");

                        // evaluate event status
                        // if event status is not active display a dialog to notify user
                        if (isEventExpired) {
                            // The checks run in order: expired, then cancelled, then under way. An
                            // event that passes all three reaches sendNotice.
                            showEventStatusDialog("EXPIRED");
                        } else if (isEventCancelled) {
                            showEventStatusDialog("CANCELLED");
                        } else {

                        // check is currently in event.
                            if (isEventHappening) {
                                showEventStatusDialog("STARTED");
                            } else {
                                sendNotice(noticeMessage, recipientsString);
                            }

                        }

                    }
                    // end handle event details array

                } catch (Exception ex) {
                    // Any exception in this block, such as a null detail field when the reply had
                    // no rows, ends here. The stack trace is printed, and nothing is sent or
                    // shown.
                    ex.printStackTrace();
                }

            }

        }

    }

}
