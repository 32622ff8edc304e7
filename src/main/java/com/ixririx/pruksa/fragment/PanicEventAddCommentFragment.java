/*
 * Lets a signed-in user write a comment on a panic event, attach up to five files and send both to
 * the server, then shows the event's comment list. onCreate reads the session and the navigation
 * arguments; onCreateView binds the views and listeners. Picking a file runs through the storage
 * permission flow, the document picker and onActivityResult, which resolves the file's path,
 * checks its size and adds it to the attachments list shown in a grid. Submitting checks that the
 * comment is not empty and that the host is reachable, then AddPanicCommentTask sends the comment,
 * uploads each attachment under the returned comment id and replaces this screen. The request
 * parameters, the response and the success flag are fields shared by the task and the upload
 * method, and the attachments list is shared with the grid adapter.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the add-comment form; its fields hold the views, the session values read in
 * onCreate and the request state passed between the UI thread and AddPanicCommentTask.
 */
public class PanicEventAddCommentFragment extends Fragment {

    private ImageButton navigateBackButton, addAttachmentButton;
    private TextView hostNameView, attachmentLabel, commentCountView;
    private LinearLayout rootLayout;
    /**
     * Kept in a field so onDestroyView can remove the same listener instance that setListeners
     * registered on rootLayout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private String fragmentFrom, fragmentFromRoot;
    private GridLayoutManager gridLayoutManager;

    private Button submitButton;
    private EditText commentEdit;
    private RecyclerView attachmentRecycler;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * One RequestParams object serves both the comment request and every attachment upload, so
     * each put replaces the earlier value under the same key, and keys that are not set again,
     * such as sComment, are still present when attachments are sent.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Written on the background thread by doInBackground and uploadAttachment; success is then
     * read by onPostExecute on the UI thread after the task finishes.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    Boolean success;
    /**
     * Server action names sent as sAction: the first for the comment itself, the second for each
     * attachment upload. newCommentId receives the id the server returns for the new comment and
     * ties the uploads to it.
     */
    private String newCommentId, commentText, companyId, panicId, condoId, addCommentAction = "addPanicComment2", addAttachmentAction = "addPanicCommentAttachment";
    private String attachmentPath = "", token = "", userId = "", userName = "", userType = "";
    /**
     * Counts the entries in attachments: it is raised when a picked file is accepted and lowered
     * when the adapter removes one, so the add button can refuse a sixth file.
     */
    private int attachmentCount = 0;
    private boolean permissionRequested = false;
    private AlertDialog alertDialog;
    private SharedPreferences sharedPrefs;

    /**
     * The single storage permission checked before opening the picker; its name is also the key of
     * the preference flag that records whether the permission has been asked for before.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

     /**
      * Accepted attachments, each a map with attachmentType, attachmentFile and attachmentName.
      * The same list object is handed to AttachmentAdapter, so removals in the grid change what
      * doInBackground uploads.
      */
     ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    /**
     * Inflates the form and hides the activity's action bar, then binds views before listeners
     * because setListeners uses the fields that initViews fills.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panic_event_add_comment, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(view);
        setListeners();
        return view;
    }

    /**
     * Removes the keyboard layout listener before the view goes away, since the listener reads
     * rootLayout and changes submitButton of this view.
     */
    @Override
    public void onDestroyView() {
        if (rootLayout != null && keyboardLayoutListener != null) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        super.onDestroyView();
    }

    /**
     * Binds the form's views and sets their fixed text. The five-column grid manager built here is
     * attached to the recycler only in onActivityResult, once a first attachment is accepted.
     */
    public void initViews(View view) {
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        rootLayout = view.findViewById(R.id.ll_root);
        attachmentLabel = view.findViewById(R.id.tv_attachment);
        commentCountView = view.findViewById(R.id.tv_count_comment);
        commentEdit = view.findViewById(R.id.edt_comment);
        addAttachmentButton = view.findViewById(R.id.img_add_attachment);
        submitButton = view.findViewById(R.id.btn_submit);
        attachmentRecycler = view.findViewById(R.id.rv_attachment);

        hostNameView.setText(getResources().getString(R.string.txt_add_comment));
        // The label is the attachment caption in upper case followed by the upload hint, joined
        // with a space.
        attachmentLabel.setText(getResources().getString(R.string.txt_attachment).toUpperCase() + " " + getResources().getString(R.string.txt_upload_attachment_msg));
        attachmentRecycler.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        attachmentRecycler.setLayoutManager(layoutManager);

    }

    /**
     * Runs before onCreateView: creates the progress dialog used by AddPanicCommentTask, opens the
     * permissionStatus preferences, and copies the session values and navigation arguments that
     * the requests and onPostExecute need later.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sharedPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The token, ids and user type below are taken from the session manager's stored details;
        // a key missing from that map leaves its field null.
        sessionManager.redirectToLogin();
        HashMap<String, String> details = sessionManager.getUserDetails();
        token = details.get("token");
        userType = details.get("usertype");
        userId = details.get("userid");
        userName = details.get("username");
        condoId = details.get("condoid");
        companyId = details.get("companyid");

        Log.d("PanicEventAddCommentFragment", "usertype: " + userType);

        // Without arguments, fragmentFrom, fragmentFromRoot and panicId stay null; onPostExecute
        // calls equalsIgnoreCase on fragmentFromRoot, so callers must pass FRAGMENT_FROM_ROOT.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");
            Log.d("PanicEventAddCommentFragment", "bundle: " + bundle + fragmentFrom);
        }
    }

    /**
     * Hides the soft keyboard for the window holding the given view; the view only supplies the
     * window token, so any attached view in the form works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the comment request only when the device has a network and the host answers;
     * otherwise it dismisses the CommonUtilities progress dialog and shows the matching message.
     * The fragment's own progressDialog is shown later, by AddPanicCommentTask.onPreExecute.
     */
    public void submitComment() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddPanicCommentTask(addCommentAction, token, panicId, commentText).execute();
                // execute returns at once, so this flag is cleared before the request completes.
                CommonUtilities.connectionLost = false;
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
     * Opens the document picker when storage permission is held. Otherwise it takes one of three
     * paths: a rationale dialog when Android says to show one, a direct request the first time, or
     * a dialog leading to the app settings once the preference flag shows the permission was asked
     * for before and no rationale is offered.
     */
    public void pickAttachment(){
        Intent pickAttachmentIntent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                // User has already denied permission but not permanently,
                // display some kind of information about why your app needs this permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                // add a button
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }

                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                // show alert dialog
                builder.show();

            } else {
                // The flag is false only until the first pass through this branch. Trace: on the
                // first tap the flag is false, so the permission is requested and the flag is set
                // below; after a permanent denial no rationale is shown and the flag is true, so
                // the settings dialog appears instead.
                if (!sharedPrefs.getBoolean(permissions[0], false)) {

                    // Request the permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                } else {
                    // Permission was denied permanently, point the user to the app settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                    // add a button
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 103 makes onActivityResult check the permission again
                            // when the user returns from the settings screen.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }

                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // show alert dialog
                    builder.show();

                }
            }

            // Runs on every call made without the permission, whichever dialog or request was
            // chosen above, and records that the permission has been asked for.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();

        } else {
            // You already have the permission, just go ahead.
            pickAttachmentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickAttachmentIntent.setType("*/*");
            // Request code 1 routes the chosen file to onActivityResult; the CommonUtilities flag
            // marks that a picker is open.
            startActivityForResult(pickAttachmentIntent, 1);
            CommonUtilities.isPickingFile = true;
        }
    }

    /**
     * Wires back navigation, keyboard tracking, focus handling, the character counter, the
     * attachment limit and submit validation.
     */
    public void setListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Infers whether the soft keyboard is open from how much of the root view lies below the
        // visible frame, and hides the submit button while it is.
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                Log.d("PanicEventAddCommentFragment", "keypadHeight = " + keypadHeight);

                // The threshold is 15 percent of the root height. Example: root height 2000 and
                // visible bottom 1200 give 800, above 300, so the button is hidden; with visible
                // bottom 1950 the gap of 50 shows it again.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    submitButton.setVisibility(View.GONE);
                } else {
                    submitButton.setVisibility(View.VISIBLE);
                    // keyboard is closed
                }
            }
        };
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        // Returns false so the touch is not consumed and normal handling continues after the
        // keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length against 500, for example "42 / 500"; this listener only
                // displays the count and does not limit the text.
                commentCountView.setText(String.valueOf(charSequence.length()) + " / 500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }

                // attachmentCount reaches 5 only through accepted picks, so the sixth tap shows
                // the limit message instead of opening the picker.
                if(attachmentCount==5){
                    Toast.makeText(getActivity(), "Maximum 5 attachments.", Toast.LENGTH_SHORT).show();
                } else {
                    pickAttachment();
                }
            }
        });

        // Checks that the comment is not empty and focuses the field with an error if it is; only
        // then is commentText, captured here, sent by submitComment.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                commentEdit.setError(null);

                // Store values at the time of the submit attempt.
                commentText = commentEdit.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check that a comment was entered.
                if (TextUtils.isEmpty(commentText)) {
                    commentEdit.setError(getResources().getString(R.string.error_field_required));
                    focusView = commentEdit;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the form field with the error.
                    focusView.requestFocus();
                } else {
                    // Send the comment in a background task.
                    submitComment();
                }
            }
        });
    }

    /**
     * Handles two request codes: 1 delivers a picked file to check and add, 103 is the return from
     * the app settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {

                    Uri uri = data.getData();
                    // getFilePath can return null; new File(null) then throws, and the catch below
                    // drops the pick without adding anything.
                    attachmentPath = PanicEventAddCommentFragment.getFilePath(getActivity(), uri);

                    File file = new File(attachmentPath);
                    // Compared in bytes, so any file over 25 MiB is rejected.
                    Long file_size = file.length();

                    HashMap<String, String> hm = new HashMap<String, String>();
                    // The limit is 26,214,400 bytes; a file of exactly that size is accepted, and
                    // one byte more shows the ATT error dialog.
                    if (file_size > 25L * 1048576) { // Error message on attachment file size exceed 25mb
                        showErrorDialog("ATT");
                    } else {
                        // Extension and name come from the last dot and the last slash. Example:
                        // /storage/emulated/0/Download/report.pdf gives type pdf and name
                        // report.pdf. A path without a dot makes substring(-1) throw here, so the
                        // catch skips the file.
                        Log.d("PanicEventAddCommentFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        hm.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        hm.put("attachmentFile", attachmentPath);
                        hm.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(hm);

                        Log.d("PanicEventAddCommentFragment", "Attachment: " + attachments);

                        // The grid manager is set here on first use, and on each pick a new
                        // adapter over the same attachments list replaces the old one.
                        attachmentRecycler.setLayoutManager(gridLayoutManager);
                        adapter = new AttachmentAdapter(attachments);
                        adapter.notifyDataSetChanged();
                        attachmentRecycler.setAdapter(adapter);
                        // Raised only after the file was added, keeping the count equal to the
                        // list size.
                        ++attachmentCount;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // The return from settings is handled in the non-OK branch, so the permission is read
            // directly rather than from the result code, and the picker opens if storage access
            // was granted meanwhile.
            if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted in the app settings, open the file picker.
                    openFilePicker();
                }
            }
        }
    }

    /**
     * The same picker launch as the granted branch of pickAttachment, used once the permission is
     * granted through a request or through the settings screen.
     */
    private void openFilePicker(){
        Intent pickAttachmentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickAttachmentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickAttachmentIntent.setType("*/*");
        startActivityForResult(pickAttachmentIntent, 1);
        CommonUtilities.isPickingFile = true;
    }

    /**
     * Handles request code 102 from pickAttachment and the rationale dialogs. A grant opens the
     * picker; a denial offers the rationale dialog again while Android still allows one, and
     * otherwise only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {
            // We've requested WRITE_EXTERNAL_STORAGE from the OS, so let's check the response:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The user has granted the permission
                // You can go ahead with your logic here
                openFilePicker();
            } else {

                // The user has denied the permission.
                // Check if a rationale can still be shown:
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                    // add a button
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }

                    });

                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // show alert dialog
                    builder.show();

                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on the task's background thread and sends one file tied to commentId; an empty path
     * sends the request without a file part. A failed upload is only logged and does not change
     * the result shown to the user.
     */
    public void uploadAttachment(String attachment, String commentId) {

        WebService webPost = new WebService();
        //Set action
        requestParams.put("sAction", addAttachmentAction);
        requestParams.put("sToken", token);
        requestParams.put("sRequestType", "POST");
        requestParams.put("iCommentId", commentId);

        if (!attachment.isEmpty()) {
            try {
                // The file part always uses the key attachment1, so each call replaces the file
                // set by the previous one in the shared params. If the file is missing, the
                // exception is printed and the request still goes out.
                requestParams.put("attachment1", new File(attachment));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Sends synchronously on the current thread and replaces the shared response field with
        // the upload's reply.
        response = webPost.sendRequest(requestParams);
        // The upload result is kept local, so onPostExecute acts on the comment request alone.
        boolean uploaded = Boolean.parseBoolean(response.get("success").toString());
        Log.d("RESPONSE", String.valueOf(response));

        if(!uploaded) {
            Log.e("PanicEventAddCommentFragment", "Couldn't get any data from the url");
        }
    }

    // An AsyncTask is needed to execute HTTP requests in the background so that they do not
    // block the user interface.
    private class AddPanicCommentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Values are copied at construction, so the request uses those current when submit was
         * tapped; the comment is passed through CommonUtilities.encodeText first.
         */
        private final String actionName;
        WebService webPost = new WebService();
        private final String token, panicId, comment;

        AddPanicCommentTask(String actionName, String token, String panicId, String comment) {
            this.actionName = actionName;
            this.token = token;
            this.panicId = panicId;
            this.comment = CommonUtilities.encodeText(comment);
        }

        /**
         * Shows a non-cancelable progress dialog with a transparent window; setContentView is
         * called after show, so the loading layout replaces the content of the dialog already on
         * screen.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Defines work to perform on the background thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            //Set action
            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");
            requestParams.put("iPanicId", panicId);
            requestParams.put("sComment", comment);

            // Sends the comment, then on success reads the new comment id from the data array and
            // uploads every attachment with it, one after another, before onPostExecute runs.
            response = webPost.sendRequest(requestParams);

            // Stored in the shared field for onPostExecute; a reply with success false skips the
            // uploads.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(success){

                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Every element is read but only the last commentId is kept; with a single
                    // element that is the new comment's id.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);

                        newCommentId = obj.getString("commentId");
                    }

                    // Uploads run in list order on this same thread, so the progress dialog stays
                    // up until all of them have finished.
                    if (attachments.size() > 0) {
                        for (int j = 0; j < attachments.size(); j++) {
                            uploadAttachment(attachments.get(j).get("attachmentFile"), newCommentId);
                        }
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicEventAddCommentFragment", "Fail to catch json data. ");
                }
            } else {
                // The error dialog is shown in onPostExecute on the UI thread.
                Log.e("PanicEventAddCommentFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * isAdded guards against the fragment having been removed while the request ran. On
         * success it pops the back stack to the depth set by the root argument and opens the
         * all-comments screen for the same panic; on failure it shows the COMMENT error dialog.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            if(isAdded()) {
                if(success) {
                    //Load panic view all comments screen
                    Fragment fragment = new PanicEventViewAllCommentsFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "PanicEventAddCommentFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("PanicId", panicId);;
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // When the flow began from MoreUserMenuFragment the stack is cut from index 2,
                    // otherwise from index 1; popBackStackTo explains how the index is used.
                    if(fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {
                        popBackStackTo(2);
                    } else {
                        popBackStackTo(1);
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment); // put the new fragment in the container
                    // The back stack entry is named with fragmentFromRoot, and the new fragment
                    // receives the same root value in its arguments.
                    fragmentTransaction.addToBackStack(fragmentFromRoot); // add to the back stack so the user can navigate back
                    fragmentTransaction.commit(); // run the transaction

                } else {
                   showErrorDialog("COMMENT");
                }
            }
        }
    }

    /**
     * Grid adapter over the list passed in; it shares that list with the fragment, and its remove
     * button also lowers the fragment's attachmentCount.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        /**
         * The initial empty list is replaced by the constructor argument, so the adapter holds the
         * caller's list itself, not a copy.
         */
        private ArrayList<HashMap<String,String>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String,String>> attachments) {
            this.attachments = attachments;

        }

        @NonNull
        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_comment_add_attachment, parent, false);

            return new AttachmentAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final AttachmentAdapter.ViewHolder holder, int position) {

            // The thumbnail is chosen by the extension stored at pick time, compared without
            // regard to case; anything not listed, such as jpeg or gif, gets the generic icon.
            String type = attachments.get(position).get("attachmentType");
            String name = attachments.get(position).get("attachmentName");
            String id = attachments.get(position).get("attachmentId");

            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_doc);
            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_excel);
            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_ppt);
            } else if (type.equalsIgnoreCase("pdf")) {
                holder.thumbnail.setImageResource(R.drawable.resources_pdf);
            } else if (type.equalsIgnoreCase("txt")) {
                holder.thumbnail.setImageResource(R.drawable.resources_txt);
            } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else {
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }

            // Removes by the holder's current adapter position rather than the bound position,
            // which stays correct after earlier removals shift items, then redraws the grid and
            // lowers the count.
            holder.removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    --attachmentCount;
                }
            });

            holder.nameText.setText(name);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail, removeImage;
            public TextView nameText;

            public ViewHolder(View view) {
                super(view);

                thumbnail = view.findViewById(R.id.img_photo);
                removeImage = view.findViewById(R.id.img_remove);
                nameText = view.findViewById(R.id.tv_attach_name);
            }
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    /**
     * Resolves a picked content or file Uri to a file-system path, or returns null. Document Uris
     * are mapped first: primary external storage straight to a path, Downloads to a public
     * downloads content Uri, and media documents to a MediaStore collection plus an _id selection;
     * content Uris are then queried for their data column.
     */
    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs exist from KITKAT (Android 4.4) on and need to be resolved separately
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (PanicEventAddCommentFragment.isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Example: the document id primary:Download/report.pdf splits into primary and
                // Download/report.pdf, and the result is the external storage directory followed
                // by /Download/report.pdf.
                final String[] split = docId.split(":");
                // Other volumes fall through to the resolver query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (PanicEventAddCommentFragment.isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf throws on a non-numeric id; the exception leaves this method and is
                // caught in onActivityResult.
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (PanicEventAddCommentFragment.isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // Example: image:42 selects the Images collection with _id=42. A type other than
                // image, video or audio leaves the document Uri in place, still with the _id
                // selection.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        // Any exception in the query, including a null cursor or a missing column, is swallowed
        // and the method falls through to return null; the cursor is closed in every case.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * These three checks compare the Uri authority against the standard Android document providers
     * for external storage, downloads and media.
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
     * Pops every entry from index popTo up to the top, inclusive. Example: with entries A, B, C
     * and popTo 1, B and C are removed and A stays. The size check only rules out an empty stack.
     */
    private void popBackStackTo(int popTo) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(popTo);
            fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows the common dialog layout with the alert icon and the message for COMMENT or ATT; any
     * other type leaves the layout's default text. The dialog is kept in alertDialog so the OK
     * button can dismiss it.
     */
    private void showErrorDialog(String msgType) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View errorMsgLayout = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(errorMsgLayout);
        dialogBuilder.setCancelable(true);

        final LinearLayout layout = errorMsgLayout.findViewById(R.id.layout_root);
        final ImageView iconView = errorMsgLayout.findViewById(R.id.img_icon);
        final Button okButton  = errorMsgLayout.findViewById(R.id.btn_ok);
        final TextView messageView = errorMsgLayout.findViewById(R.id.tv_msg);
        String message;

        // Rounded backgrounds are applied only on API 21 and up; older versions keep the layout's
        // defaults.
        if(Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            iconView.setImageResource(R.drawable.icon_alert);

            if (msgType.equalsIgnoreCase("COMMENT")) {
                message = getResources().getString(R.string.txt_upload_comment_failed_msg);

                messageView.setText(message);
            } else if (msgType.equalsIgnoreCase("ATT")) {
                message = getResources().getString(R.string.txt_upload_attachment_failed_msg);

                messageView.setText(message);
            }

        } catch (Exception ex) {
            Log.e("PanicEventAddCommentFragment", ex.getMessage() + "");
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
