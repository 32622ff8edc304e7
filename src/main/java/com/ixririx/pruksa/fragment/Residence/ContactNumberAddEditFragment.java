/*
 * Lists the unit's contact numbers from the JSON passed in the arguments and sends add or delete
 * requests for them through WebService. showContacts builds one row per entry. The add button
 * validates the name and number, and a confirmed delete sends the contactId of its row. Both go
 * through send, which checks the connection, stores the request in the shared requestParams field
 * and starts UpdateContactTask. On success the task clears the back stack and opens a residents
 * list; on failure it shows the reply's error text.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact numbers of the unit, opened from MyUnitResidentsListFragmentNew with the unit's Contact
 * list. The first entry is the unit's main number and has no contactId, so it cannot be removed;
 * further numbers are added and removed here. After a change the residents list is opened again so
 * it shows the new numbers.
 */
public class ContactNumberAddEditFragment extends Fragment {

    private String tag = "ContactNumberAddEditFragment";
    private String addAction = "addUnitContact", deleteAction = "deleteUnitContact";

    /**
     * unitId and contactJson come from the arguments and default to "" when the arguments or keys
     * are missing; token comes from the session.
     */
    private String token = "", unitId = "", contactJson = "";

    private ImageButton backButton;
    private TextView titleText;
    private LinearLayout contactsLayout;
    private EditText nameEdit, mobileEdit;
    private CountryCodePicker countryCodePicker;
    private Button addButton;
    private AlertDialog confirmDialog;

    /**
     * send stores each request here before starting UpdateContactTask, which reads it and writes
     * response and success for onPostExecute.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments keys are "UNIT_ID" for the unit sent as iPropertyId, and "contact" for the
            // JSON array of numbers.
            unitId = bundle.getString("UNIT_ID", "");
            contactJson = bundle.getString("contact", "");
            Log.d(tag, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_number_add_edit, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_host_name);
        contactsLayout = (LinearLayout) view.findViewById(R.id.ll_contacts);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);
        addButton = (Button) view.findViewById(R.id.btn_add);

        titleText.setText(getResources().getString(R.string.txt_contact_no));
        // The mobile field is registered with the picker, which also supplies the code prefixed to
        // the number when adding.
        countryCodePicker.registerCarrierNumberEditText(mobileEdit);
        // Rows are built once here from the arguments; a change reloads the screen through
        // UpdateContactTask instead of editing rows in place.
        showContacts(inflater);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors are cleared before the checks, and only the first empty field is flagged.
                nameEdit.setError(null);
                mobileEdit.setError(null);
                String name = nameEdit.getText().toString().trim();
                String mobile = mobileEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    nameEdit.requestFocus();
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileEdit.setError(getString(R.string.error_field_required));
                    mobileEdit.requestFocus();
                } else {
                    // The trimmed number is appended to the picker's code with no separator
                    // between them.
                    String fullMobile = countryCodePicker.getSelectedCountryCodeWithPlus() + mobile;
                    RequestParams params = new RequestParams();
                    params.put("sAction", addAction);
                    params.put("sToken", token);
                    params.put("iPropertyId", unitId);
                    params.put("sName", name);
                    params.put("sMobile", fullMobile);
                    // The request runs only when both fields are non-blank after trimming.
                    send(params);
                }
            }
        });

        return view;
    }

    /**
     * One row per entry of the Contact list; only rows with a contactId get a delete button.
     */
    private void showContacts(LayoutInflater inflater) {
        contactsLayout.removeAllViews();
        // A null, empty or literal "null" argument leaves the list empty.
        if (contactJson == null || contactJson.equals("") || contactJson.equals("null"))
            return;
        try {
            JSONArray contacts = new JSONArray(contactJson);
            // Rows follow array order; a missing name or mobile throws, the remaining rows are
            // skipped, and the rows already added stay.
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                View row = inflater.inflate(R.layout.list_single_contact_number, contactsLayout, false);
                TextView nameText = (TextView) row.findViewById(R.id.tv_name);
                TextView mobileText = (TextView) row.findViewById(R.id.tv_mobile);
                ImageButton deleteButton = (ImageButton) row.findViewById(R.id.ib_delete);

                nameText.setText(contact.getString("name"));
                mobileText.setText(contact.getString("mobile"));
                // optString gives "" when an entry has no contactId, which hides its delete
                // button.
                final String contactId = contact.optString("contactId", "");
                // The first entry never gets a delete button, even when it carries a contactId.
                if (i > 0 && !contactId.equals("")) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmDialog(contactId);
                        }
                    });
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                contactsLayout.addView(row);
            }
        } catch (JSONException e) {
            Log.e(tag, "contact: " + e.getMessage());
        }
    }

    private void showConfirmDialog(final String contactId) {
        // The message, icon and both buttons come from a shared two-button layout filled in below.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
        Button yesButton = (Button) layout.findViewById(R.id.btn_positive);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_negative);
        TextView msgText = (TextView) layout.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only from Lollipop on; older versions keep the
        // layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            yesButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        yesButton.setText(getResources().getString(R.string.txt_action_yes));
        cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
        iconImage.setImageResource(R.drawable.icon_alert);
        msgText.setText(getResources().getString(R.string.txt_confirm_delete_contact_no));

        confirmDialog = builder.create();
        // A transparent window background lets the layout's own background show as the dialog's
        // shape.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        // The click handlers are attached after show, which works because they only take effect on
        // a tap.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the request, so the progress dialog from the task is
                // not covered by it.
                confirmDialog.dismiss();
                RequestParams params = new RequestParams();
                params.put("sAction", deleteAction);
                params.put("sToken", token);
                params.put("iContactId", contactId);
                send(params);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    private void send(RequestParams params) {
        // A failed network check or an unreachable host shows its own message, and in both cases
        // no request is sent.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The params must be stored before the task starts, because doInBackground reads
                // the field.
                requestParams = params;
                new UpdateContactTask().execute();
                // The flag is reset only when the request is started.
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

    /**
     * Sends the add or delete request held in requestParams.
     */
    private class UpdateContactTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Add and delete replies are handled the same way; only success and error are read.
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed before the isAdded check, so it also closes after the fragment
            // has gone.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded())
                return;
            if (success) {
                // As after adding a resident: unwind to the first entry, then open a fresh list.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    // Popping inclusively up to the first entry's id removes every back-stack
                    // entry.
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction transaction = fm.beginTransaction();
                // The new list is created without arguments and is pushed under the back-stack
                // name "UserEditProfileFragment".
                transaction.replace(R.id.frame_container, new MyUnitResidentsListFragmentNew());
                transaction.addToBackStack("UserEditProfileFragment");
                transaction.commit();
            } else {
                // The server's error text is shown, and the screen stays open with its inputs
                // unchanged.
                CommonUtilities.showMessageDialog(getActivity(), response.get("error").toString(), false);
            }
        }
    }
}
