/*
 * Adds one more case to an existing defect ticket. It loads defect types into the first spinner
 * and fills the item spinner from the chosen type. It collects up to five attachment paths, then
 * sends the case, its files and, on "Submit", the completion from one background task. DefectTask
 * is the only path to the server: its action picks between loading types and submitting, and the
 * shared addMoreAfterSubmit flag decides whether submitting also completes the ticket. Results
 * pass from the worker thread to onPostExecute through the fragment fields responseData and
 * requestSuccess. After a successful submit the back stack is emptied, and a fresh copy of this
 * form or the defect listing takes its place.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.DefectItem;
import com.ixririx.pruksa.entity.DefectReport.DefectType;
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
 * DefectReportAddItemFragment's form for a ticket that already exists ("ticket_id"): each submit
 * adds one case (addDefectCase) with its attachments (addDefectAttachment). "Add new case" opens
 * the form again for the same ticket; "Submit" completes the ticket (setDefectCompleted) and goes
 * to the defect listing.
 */
public class DefectReportAddMoreItemFragment extends Fragment {

    /**
     * Serves as the log tag, the fragment_from argument and the back stack name.
     */
    private static final String TAG = "DefectReportAddMoreItemFragment";

    /**
     * DefectTask compares its action to these fields by reference, so it must always be given one
     * of these fields.
     */
    private String getDefectTypeAction = "getDefectType";
    private String addDefectCaseAction = "addDefectCase";
    private String addDefectAttachmentAction = "addDefectAttachment";
    private String setDefectCompletedAction = "setDefectCompleted";

    /**
     * Replaced at the start of every doInBackground.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Written by send on the worker thread, and each request overwrites it. Only the latest
     * response is kept.
     */
    private HashMap<String, Object> responseData;
    private Boolean requestSuccess = false;
    private SessionManager sessionManager;

    private String token = "", ticketId = "";
    /**
     * Filled when types are loaded. Spinner position p maps to defectTypes index p-1.
     */
    private ArrayList<DefectType> defectTypes = new ArrayList<>();
    /**
     * Paths of the picked files. The list is kept to five by hiding the add button.
     */
    private ArrayList<String> attachments = new ArrayList<>();
    /**
     * Set by the two buttons just before validateAndSubmit, and read by DefectTask on the worker
     * thread.
     */
    private boolean addMoreAfterSubmit = false;

    private ImageButton backButton, addAttachmentButton;
    private Spinner defectTypeSpinner, defectItemSpinner;
    private EditText locationInput, remarkInput;
    private RecyclerView attachmentRecycler;
    private Button submitButton, addNewCaseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        token = sessionManager.getUserDetails().get("token");

        Bundle bundle = getArguments();
        // The fragment must be created with arguments carrying ticket_id, which every case,
        // attachment and completion request sends.
        ticketId = bundle.getString("ticket_id");
        Log.d(TAG, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same form as DefectReportAddItemFragment.
        View rootView = inflater.inflate(R.layout.fragment_defect_report_add_item, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        defectTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_defect_type);
        defectItemSpinner = (Spinner) rootView.findViewById(R.id.spin_defect_item);
        remarkInput = (EditText) rootView.findViewById(R.id.edt_remark);
        locationInput = (EditText) rootView.findViewById(R.id.edt_location);
        addAttachmentButton = (ImageButton) rootView.findViewById(R.id.img_add_attachment);
        attachmentRecycler = (RecyclerView) rootView.findViewById(R.id.rv_attachment);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        addNewCaseButton = (Button) rootView.findViewById(R.id.btn_add_new_case);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_new));
        // Attachments are shown as a horizontal strip of cells.
        attachmentRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        attachmentRecycler.setAdapter(new AttachmentAdapter());
        // Stays disabled until a real type is chosen in the type spinner.
        defectItemSpinner.setEnabled(false);

        setListeners();
        if (checkConnection()) {
            // If this check fails, the type spinner gets no adapter, so validation refuses any
            // submit.
            new DefectTask(getDefectTypeAction).execute();
        }
        return rootView;
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        defectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the "please select" row, so type p is defectTypes p-1.
                defectItemSpinner.setEnabled(position > 0);
                // Replacing the item adapter puts the item spinner back on "please select"
                // whenever the type changes.
                ArrayList<String> items = new ArrayList<>();
                items.add(getResources().getString(R.string.txt_please_select));
                if (position > 0) {
                    // For example, choosing type position 2 lists the items of defectTypes.get(1).
                    for (DefectItem item : defectTypes.get(position - 1).getItems()) {
                        items.add(item.getItem());
                    }
                }
                defectItemSpinner.setAdapter(spinnerAdapter(items));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at once if storage permission is held. Otherwise it asks, and
                // onRequestPermissionsResult opens the picker after a grant.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    // Request code 102 is matched in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means the case is followed by completing the ticket.
                addMoreAfterSubmit = false;
                validateAndSubmit();
            }
        });

        addNewCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true means the ticket stays open and a new blank form follows.
                addMoreAfterSubmit = true;
                validateAndSubmit();
            }
        });
    }

    private ArrayAdapter<String> spinnerAdapter(ArrayList<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void validateAndSubmit() {
        // Position 0 is the placeholder and -1 means there is no adapter yet, so both count as not
        // chosen.
        if (defectTypeSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_defect_type), Toast.LENGTH_SHORT).show();
        } else if (defectItemSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_defect_item), Toast.LENGTH_SHORT).show();
        } else if (checkConnection()) {
            // The DefectTask constructor reads the spinners and text fields here, on the UI
            // thread.
            new DefectTask(addDefectCaseAction).execute();
        }
    }

    /**
     * Returns true only when the network is up and the host answers. On failure it closes any
     * progress dialog and shows the reason. loggedOutFlag is reset only on success.
     */
    private boolean checkConnection() {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return false;
        }
        if (!CommonUtilities.isHostReachable()) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            return false;
        }
        CommonUtilities.loggedOutFlag = false;
        return true;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
        CommonUtilities.popupShownFlag = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request opens the picker. A denial does nothing.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            // Resolves the content URI to a file path with DefectReportAddItemFragment's helper. A
            // null result means the path could not be resolved.
            String path = DefectReportAddItemFragment.getFilePathFromUri(getActivity(), intent.getData());
            // Up to five files of at most 25 MB each, as on the first item.
            if (path == null || new File(path).length() > 25L * 1048576) {
                // The limit is 25 × 1,048,576 = 26,214,400 bytes. File.length() is 0 for a missing
                // file, so only a null path or a larger file lands here.
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_upload_attachment_failed_msg), false);
            } else {
                attachments.add(path);
                // Adding the fifth file hides the add button. Removing a file in the adapter shows
                // it again.
                addAttachmentButton.setVisibility(attachments.size() >= 5 ? View.GONE : View.VISIBLE);
                attachmentRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Pops to the first back stack entry and shows the given screen in its place.
     */
    private void replaceFromRoot(Fragment fragment, Bundle bundle) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // With an empty back stack nothing is popped, and the new screen is only added on top.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusively from the id of entry 0 removes every entry on the back stack.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragment.setArguments(bundle);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        // Recorded under TAG, so after the pop it is the only entry on the back stack.
        ft.addToBackStack(TAG);
        ft.commit();
    }

    /**
     * Loads the defect types, or adds the case with its attachments and, on "Submit", completes
     * the ticket, all on one worker thread.
     */
    private class DefectTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String typeId, itemId, remark, location;
        WebService webService = new WebService();

        /**
         * Runs on the UI thread when the task is created, so the spinner and text values are
         * captured before the worker starts. For the type load they are simply empty.
         */
        DefectTask(String action) {
            this.action = action;
            int typePosition = defectTypeSpinner.getSelectedItemPosition();
            int itemPosition = defectItemSpinner.getSelectedItemPosition();
            typeId = typePosition > 0 ? defectTypes.get(typePosition - 1).getId() : "";
            // For example, type position 2 with item position 3 gives
            // defectTypes.get(1).getItems().get(2). Both must be above 0, or the id is "".
            itemId = typePosition > 0 && itemPosition > 0 ? defectTypes.get(typePosition - 1).getItems().get(itemPosition - 1).getId() : "";
            // Remark and location are encoded with CommonUtilities.encodeText before sending.
            remark = CommonUtilities.encodeText(remarkInput.getText().toString());
            location = CommonUtilities.encodeText(locationInput.getText().toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Stores the response in responseData for the caller and returns its "success" flag, using
         * Boolean.parseBoolean on its string form.
         */
        private boolean send(RequestParams params) {
            responseData = webService.sendRequest(params);
            Log.d("RESPONSE", String.valueOf(responseData));
            return Boolean.parseBoolean(responseData.get("success").toString());
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");
            // Reference comparison with the field that the constructor received.
            if (action == addDefectCaseAction) {
                requestParams.put("iTicketId", ticketId);
                requestParams.put("iTypeId", typeId);
                requestParams.put("iItemId", itemId);
                requestParams.put("sRemark", remark);
                requestParams.put("sLocation", location);
            }
            requestSuccess = send(requestParams);
            // A failed first request ends the task, so no attachments are sent and the ticket is
            // not completed.
            if (!requestSuccess) return null;

            try {
                if (action == getDefectTypeAction) {
                    JSONArray types = new JSONArray(responseData.get("data").toString());
                    // Cleared before adding, so reloading does not duplicate types.
                    defectTypes.clear();
                    for (int i = 0; i < types.length(); i++) {
                        defectTypes.add(new DefectType(types.getJSONObject(i)));
                    }
                    return null;
                }

                // The new case's id from the response is sent as iTypeId with each attachment,
                // which ties the files to this case.
                String caseId = new JSONObject(responseData.get("data").toString()).getString("caseId");
                // Files go up one per request, in list order. The first failure stops the
                // remaining files and the completion.
                for (String path : attachments) {
                    RequestParams attachmentParams = new RequestParams();
                    attachmentParams.put("sAction", addDefectAttachmentAction);
                    attachmentParams.put("sToken", token);
                    attachmentParams.put("sType", "CASE");
                    attachmentParams.put("iTicketId", ticketId);
                    attachmentParams.put("iTypeId", caseId);
                    attachmentParams.put("sRequestType", "POST");
                    try {
                        // loopj's put(String, File) adds the file as a multipart part and throws
                        // FileNotFoundException if it is missing.
                        attachmentParams.put("attachment1", new File(path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        requestSuccess = false;
                        return null;
                    }
                    if (!send(attachmentParams)) {
                        requestSuccess = false;
                        return null;
                    }
                }

                // Only "Submit" completes the ticket, and the completion's success becomes the
                // task's result.
                if (!addMoreAfterSubmit) {
                    RequestParams completeParams = new RequestParams();
                    completeParams.put("sAction", setDefectCompletedAction);
                    completeParams.put("sToken", token);
                    completeParams.put("iTicketId", ticketId);
                    completeParams.put("sRequestType", "GET");
                    requestSuccess = send(completeParams);
                }
            } catch (JSONException e) {
                // A JSON error after the case request is reported as a failure too.
                e.printStackTrace();
                requestSuccess = false;
                Log.d(TAG, "Fail to catch json data. ");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // As on the first item, a failed submit is told, and the form stays filled in.
            if (isAdded() && !requestSuccess && action == addDefectCaseAction) {
                // Shown only for the submit action, while the fragment is attached.
                Toast.makeText(getActivity(), "Unable to submit defect report", Toast.LENGTH_SHORT).show();
            }
            // From here on, only successful results are acted on, and only while the fragment is
            // attached.
            if (!isAdded() || !requestSuccess) return;

            if (action == getDefectTypeAction) {
                ArrayList<String> types = new ArrayList<>();
                // The placeholder goes first, which keeps the position-minus-one mapping used
                // everywhere.
                types.add(getResources().getString(R.string.txt_please_select));
                for (DefectType type : defectTypes) {
                    types.add(type.getType());
                }
                defectTypeSpinner.setAdapter(spinnerAdapter(types));
            } else if (addMoreAfterSubmit) {
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", TAG);
                bundle.putString("ticket_id", ticketId);
                // A new instance of this form for the same ticket takes the place of the whole
                // stack, so the inputs and attachments start empty.
                replaceFromRoot(new DefectReportAddMoreItemFragment(), bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", TAG);
                replaceFromRoot(new DefectReportListingFragment(), bundle);
                // The success message is shown once the listing has been committed.
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_defect_report_success_msg), false);
            }
        }
    }

    /**
     * The picked files in the grid_item_photo_video cell: a thumbnail for images, the generic
     * file icon otherwise, and a remove button.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo_video, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            String path = attachments.get(position);
            // Only files that CommonUtilities treats as images are decoded. A failed decode also
            // falls back to the generic icon.
            Bitmap bitmap = CommonUtilities.isSupportedFileType(path, "image") ? BitmapFactory.decodeFile(path) : null;
            if (bitmap != null) {
                // Scaled to 120 by 120 pixels for the cell.
                holder.photoImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 120, 120, true));
            } else {
                holder.photoImage.setImageResource(R.drawable.resources_other);
            }
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, not bind time, so earlier removals cannot
                    // make it point at the wrong file.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    attachments.remove(adapterPosition);
                    notifyDataSetChanged();
                    // One file fewer means the list is below five again, so the add button shows.
                    addAttachmentButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView photoImage, removeButton;

            ViewHolder(View view) {
                super(view);
                photoImage = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
            }
        }
    }
}
