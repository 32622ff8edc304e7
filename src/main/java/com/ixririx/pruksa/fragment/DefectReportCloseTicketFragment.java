/*
 * Collects the confirmation a user gives when closing a defect ticket and sends it to the server.
 * onCreate reads the session values and the ticket id from the arguments. onCreateView binds the
 * views, wires the listeners and fills the relationship spinner. The submit handler validates the
 * form, then attemptCloseTicket starts closeTicketTask, which posts the fields through WebService
 * off the main thread and stores the response in fragment fields. On success it broadcasts two
 * refresh intents and shows a dialog whose OK button leads to a screen chosen by isAdmin, while
 * the role, name, relationship, remark and disclaimer fields hold the form state that listeners
 * write and submission reads.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

public class DefectReportCloseTicketFragment extends Fragment {

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;
    /**
     * Set in onCreate from the session user type. It decides both the sType sent with the request
     * and where the success dialog's OK button leads.
     */
    private boolean isAdmin = false;
    /**
     * Holds OWNER or NONOWNER once initViews has run. The role listeners switch it, it is sent as
     * sResidentType, and it selects which checks the submit handler runs.
     */
    private String ownerType = "";
    private String nonOwnerName = "";
    /**
     * Text of the chosen spinner item, or empty while the placeholder at index 0 is selected; a
     * NONOWNER submission is blocked while it is empty.
     */
    private String relationship = "";
    private String remark = "";
    /**
     * Mirrors the disclaimer checkbox; both roles must have it set before the request is sent.
     */
    private boolean disclaimerAccepted = false;
    private String fragmentFrom;
    private String ticketId;
    /**
     * Sent as sAction to name the server operation this request performs.
     */
    private String actionName = "addDefectSignature";

    private ArrayList<String> relationshipOptions;

    private View toolbarLayout;
    private ImageButton backButton;
    private LinearLayout rootLayout;
    private LinearLayout nameLayout;
    private LinearLayout relationshipLayout;
    private TextView toolbarTitle;
    private TextView ownerRoleText;
    private TextView nonOwnerRoleText;
    private TextView disclaimerText;
    private EditText nameEdit;
    private EditText remarkEdit;
    private Spinner relationshipSpinner;
    private CheckBox disclaimerCheckBox;
    private ScrollView contentScroll;
    private Button submitButton;

    private AlertDialog successDialog;

    /**
     * Replaced with a new instance each time the task runs, so parameters from an earlier request
     * never carry into the next one.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * These three are written by the task's background thread and read in onPostExecute, which
     * AsyncTask runs on the main thread after doInBackground has finished.
     */
    private HashMap<String, Object> responseData;
    private Boolean success;
    private String errorMessage;

    private SessionManager sessionManager;

    /**
     * Initialise views
     * @param view reference to bind views
     */
    private void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        nameLayout = (LinearLayout) view.findViewById(R.id.ll_name);
        relationshipLayout = (LinearLayout) view.findViewById(R.id.ll_relationship);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        ownerRoleText = (TextView) view.findViewById(R.id.tv_role_owner);
        nonOwnerRoleText = (TextView) view.findViewById(R.id.tv_role_non_unit_owner);
        disclaimerText = (TextView) view.findViewById(R.id.tv_disclaimer);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        remarkEdit = (EditText) view.findViewById(R.id.edt_remark);
        relationshipSpinner = (Spinner) view.findViewById(R.id.spin_relationship);
        disclaimerCheckBox = (CheckBox) view.findViewById(R.id.cb_disclaimer);
        contentScroll = (ScrollView) view.findViewById(R.id.sv_content);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        // The form starts in owner mode, matching ownerType, so the name and relationship rows
        // stay hidden until the non-owner role is tapped.
        toolbarTitle.setText(getResources().getString(R.string.txt_close_ticket));
        ownerType = "OWNER";
        nameLayout.setVisibility(View.GONE);
        relationshipLayout.setVisibility(View.GONE);
    }

    /**
     * Hide keyboard
     * @param view view whose window token is used to hide the keyboard
     */
    private void hideKeyboard(View view) {
        // Uses the given view's window token, so any view attached to the fragment's window can
        // dismiss the keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Show success response dialog
     */
    private void showSuccessDialog() {

        // Builds the dialog from a shared layout and fills in the icon and message for a closed
        // ticket.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button buttonOK = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView text1 = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The custom background drawables are applied only on Lollipop and later; older devices
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure setting the icon or message is only logged, so the dialog is still shown.
        try {
            image.setImageResource(R.drawable.dialog_icon_thick);
            text1.setText(getResources().getString(R.string.txt_ticket_has_been_successfully_closed));

        } catch (Exception e) {
            Log.e("DRCloseTicketFragment", "" + e.getMessage());
        }

        successDialog = alertDialog.create();
        // The window background is made transparent so only the layout's own background is seen
        // around the content.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        // setCancelable(false) makes OK the only way out of the dialog, so one of the two branches
        // below always runs.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                // Admins return to the previous screen. Residents go on to rate and review the
                // ticket, with this fragment hidden rather than removed so that pressing back from
                // the review returns to it through the back stack entry named
                // DRCloseTicketFragment.
                if (isAdmin) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRCloseTicketFragment");
                    bundle.putString("ticket_id", ticketId);
                    Fragment fragment = new DefectReportRateReviewFragment();
                    fragment.setArguments(bundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.hide(DefectReportCloseTicketFragment.this);
                    ft.add(R.id.frame_container, fragment);
                    ft.addToBackStack("DRCloseTicketFragment");
                    ft.commit();
                }
            }
        });

    }

    /**
     * Attempt to request close ticket
     */
    private void attemptCloseTicket() {
        // Checks the network first and then host reachability. On either failure it dismisses any
        // progress dialog and shows a message instead of starting the task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The relationship is passed only for NONOWNER, so an owner close sends an empty
                // value even if a spinner item was picked before switching roles.
                new closeTicketTask(actionName, token, ticketId, ownerType, nonOwnerName,
                        ownerType.equals("NONOWNER") ? relationship : "", remark).execute();
                CommonUtilities.requestFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Set event listener
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Both touch listeners return false so the touch still reaches the views beneath; they
        // hide the keyboard only when the touched container holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hides the keyboard when focus leaves a text field, for example when the user moves from
        // the name field to the spinner.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Switching back to owner hides the non-owner rows and swaps the highlight; the typed name
        // stays in the field, and the submit handler clears nonOwnerName for owners.
        ownerRoleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ownerType = "OWNER";
                nameLayout.setVisibility(View.GONE);
                relationshipLayout.setVisibility(View.GONE);
                ownerRoleText.setBackground(getResources().getDrawable(R.drawable.button_blue_square2));
                nonOwnerRoleText.setBackground(getResources().getDrawable(R.drawable.button_grey_square2));
            }
        });

        // Shows the name and relationship rows, which the submit handler then requires for this
        // role.
        nonOwnerRoleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ownerType = "NONOWNER";
                nameLayout.setVisibility(View.VISIBLE);
                relationshipLayout.setVisibility(View.VISIBLE);
                ownerRoleText.setBackground(getResources().getDrawable(R.drawable.button_grey_square2));
                nonOwnerRoleText.setBackground(getResources().getDrawable(R.drawable.button_blue_square2));
            }
        });

        disclaimerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                disclaimerAccepted = checked ? true : false;
                Log.d("DRCloseTicketFragment", "disclaimer checked: " + disclaimerAccepted);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier name error so a corrected name does not keep the old message.
                nameEdit.setError(null);
                remark = remarkEdit.getText().toString();

                if (remark == null) {
                    remark = "";
                }

                // Check if user is from non owner
                if (ownerType.equals("NONOWNER")) {

                    // Validate name
                    nonOwnerName = nameEdit.getText().toString();
                    // The checks run in order (name, relationship, disclaimer) and the first
                    // failure focuses its field, shows its message and stops. For example, a
                    // non-owner with a name but the placeholder still selected gets the
                    // relationship toast and no request is made.
                    if (TextUtils.isEmpty(nonOwnerName)) {
                        nameEdit.setError(getResources().getString(R.string.txt_please_insert_name));
                        nameEdit.requestFocus();
                        return;
                    }

                    // Validate relationship spinner
                    if (TextUtils.isEmpty(relationship)) {
                        relationshipSpinner.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_relationship), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Validate disclaimer checkbox
                    if (!disclaimerAccepted) {
                        disclaimerCheckBox.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // Owner submissions send an empty name even if one was typed while the
                    // non-owner role was active.
                    nonOwnerName = "";

                    // Validate disclaimer checkbox
                    if (!disclaimerAccepted) {
                        disclaimerCheckBox.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_mark_disclaimer_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Attempt to close ticket
                attemptCloseTicket();
            }
        });
    }

    /**
     * Setup relationship spinner
     */
    private void setupRelationshipSpinner() {
        // Index 0 is a placeholder. Indexes 1 to 4 hold localized relationship labels, and the
        // selected label's text is what is sent to the server.
        relationshipOptions = new ArrayList<>();
        relationshipOptions.add(getResources().getString(R.string.txt_please_select));
        relationshipOptions.add(getResources().getString(R.string.txt_family));
        relationshipOptions.add(getResources().getString(R.string.txt_relative));
        relationshipOptions.add(getResources().getString(R.string.txt_friend));
        relationshipOptions.add(getResources().getString(R.string.txt_tenant));

        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the placeholder to an empty string so validation treats it as nothing
                // chosen; choosing index 4, for example, stores the tenant label's text.
                relationship = (i == 0) ? "" : relationshipSpinner.getSelectedItem().toString();
                Log.d("DRCloseTicketFragment", "selected relationship: " + relationship);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The selected item is drawn with spinner_with_front_change and the open list with the
        // platform's standard dropdown row.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, relationshipOptions) {
        };

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(spinnerAdapter);
        // Starting on the placeholder keeps relationship empty until the user picks a real option.
        relationshipSpinner.setSelection(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order matters because setListeners and setupRelationshipSpinner both use views
        // assigned by initViews.
        View view = inflater.inflate(R.layout.fragment_defect_report_close_ticket, container, false);

        initViews(view);
        setListeners();
        setupRelationshipSpinner();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // Session values are read once per creation; the token is sent with the request and the
        // user type decides isAdmin.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("DRCloseTicketFragment", "usertype: " + userType);

        // An empty or unrecognised user type leaves isAdmin false, so that user is treated as a
        // resident. The OWNER tested here is a session user type, separate from the OWNER resident
        // type kept in ownerType.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdmin = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdmin = true;
            }
        }

        // Without arguments ticketId stays null, and that null is what the task would send.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRCloseTicketFragment", "bundle: " + bundle);
        }
    }

    /**
     * Copies the form values when it is constructed, so edits made while the request runs do not
     * change what is sent. The remark is passed through CommonUtilities.encodeText and sType
     * becomes ADMIN or RESIDENT from isAdmin.
     */
    private class closeTicketTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String residentType;
        private final String name;
        private final String ownerRelationship;
        private final String remark;
        private final String userType;

        closeTicketTask(String action, String token, String ticketId, String residentType, String name, String ownerRelationship, String remark) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.residentType = residentType;
            this.name = name;
            this.ownerRelationship = ownerRelationship;
            this.remark = CommonUtilities.encodeText(remark);
            this.userType = (isAdmin) ? "ADMIN" : "RESIDENT";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog on the main thread before the request starts;
            // onPostExecute always dismisses it again.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sType", userType);
            requestParams.put("sResidentType", residentType);
            requestParams.put("sName", name);
            requestParams.put("sOwnerRelationship", ownerRelationship);
            requestParams.put("sRemark", remark);

            // Expects the response map to hold success and error entries. success is parsed from
            // its string form, so only a value reading true, in any letter case, counts as
            // success.
            responseData = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                Log.e("DRCloseTicketFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed whatever the outcome, and before the isAdded check,
            // so it never stays on screen after a detached fragment drops the result.
            CommonUtilities.dismissProgressDialog();

            // UI work and broadcasts happen only when isAdded() is true. Otherwise the result is dropped
            // once the progress dialog is hidden.
            if (isAdded()) {
                if (success) {

                    // Two broadcasts ask receivers to reload the ticket details and the report
                    // listing, each passing show_progress as false.
                    Intent intent = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                    intent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent);

                    Intent intent2 = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                    intent2.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent2);

                    showSuccessDialog();
                } else {
                    // A failed close shows only the generic failed message, and the form keeps its
                    // values so the user can submit again.
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
