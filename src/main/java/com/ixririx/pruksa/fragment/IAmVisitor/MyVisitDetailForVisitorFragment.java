/*
 * Shows one visit, fetched from the server by its id, for a guest who has no session. onCreate
 * reads the visit id and caller from the arguments. onCreateView inflates the shared visit layout,
 * hides the host-only rows and the QR button, wires the back and QR clicks, and starts
 * GetVisitTask once the network and host checks pass. The task fetches the getVisitor2 record in
 * the background. Back on the UI thread it fills the text fields, stores the status and QR code,
 * and shows the QR button for status A or I, so the QR click can hand the stored code to
 * ShowQRActivity.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ShowQRActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visit made from this device, for the walk-in guest who has no account (the signed-in
 * counterpart is MyVisitDetail2, on the same layout). Opened from the guest's visit lists, the
 * search and the visitor notifications with the arguments "ID" (the visit) and "caller". Shows the
 * host, the neighbourhood and the visit time; an approved or checked-in visit offers its QR pass.
 */
public class MyVisitDetailForVisitorFragment extends Fragment {

    /**
     * Log tag used by this fragment and its inner task.
     */
    private String tag = "MyVisitDetailForVisitorFragment";
    /**
     * Sent as sAction; the request carries no sToken.
     */
    private String getVisitorAction = "getVisitor2";

    /**
     * Both start empty, so a fragment created without arguments keeps "" rather than null;
     * callerSource is used only in the final log line.
     */
    private String visitId = "", callerSource = "";
    /**
     * Filled by onPostExecute from the VISITATION object; qrCode is the value the QR button passes
     * on, and it stays "" until a load succeeds.
     */
    private String status = "", qrCode = "";

    private TextView hostNameText, neighbourhoodNameText, addressText, unitNoText, visitDateText,
            visitTimeText, visitPurposeText, statusText;
    private ImageButton qrButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The two-argument getString returns "" when the key is absent, so the request then
            // sends an empty iVisitorId.
            visitId = arguments.getString("ID", "");
            callerSource = arguments.getString("caller", "");
            Log.d(tag, "bundle: " + arguments);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_my_visit_profile, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        hostNameText = (TextView) view.findViewById(R.id.tv_visitor_name);
        neighbourhoodNameText = (TextView) view.findViewById(R.id.tv_neighbourhood_name);
        addressText = (TextView) view.findViewById(R.id.tv_address);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        visitDateText = (TextView) view.findViewById(R.id.tv_visit_date);
        visitTimeText = (TextView) view.findViewById(R.id.tv_visit_time);
        visitPurposeText = (TextView) view.findViewById(R.id.tv_visit_purpose);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        qrButton = (ImageButton) view.findViewById(R.id.ib_view_footage);
        // Hidden from the start so the pass cannot be opened with an empty qrCode before the
        // status has loaded.
        qrButton.setVisibility(View.GONE);
        // The guest has no host actions, notes or favourites: those rows stay hidden.
        view.findViewById(R.id.linear_host_action).setVisibility(View.GONE);
        view.findViewById(R.id.linear_cancel_invitation).setVisibility(View.GONE);
        view.findViewById(R.id.ll_remark_container).setVisibility(View.GONE);

        view.findViewById(R.id.img_navigate_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands back navigation to the activity, so the activity decides whether to pop
                // this fragment or close.
                getActivity().onBackPressed();
            }
        });

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShowQRActivity.class);
                // The pass goes under the extra key "TrackingNo"; qrCode is the value stored by
                // the last completed load.
                intent.putExtra("TrackingNo", qrCode);
                startActivity(intent);
            }
        });

        // The network is checked before the host; the task starts only when both checks pass,
        // otherwise a message dialog appears and the fields keep their layout defaults.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetVisitTask().execute();
                // The flag is reset only on the path that actually starts a request.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    /** Loads the visit by its id; a guest sends no session token. */
    private class GetVisitTask extends AsyncTask<Void, Void, Void> {
        private final WebService webService = new WebService();
        private HashMap<String, Object> response;
        private boolean success;
        private JSONObject visitor, visitation, resident;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", getVisitorAction);
            params.put("iVisitorId", visitId);
            response = webService.sendRequest(params);
            // parseBoolean is true only for the text "true" in any letter case; any other value
            // sends the task down the failure path.
            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    // The data is JSON array text, and only its first element is read; each of
                    // VISITOR, VISITATION and RESIDENT_DETAIL is itself JSON text that is parsed a
                    // second time.
                    JSONObject data = new JSONArray(response.get("data").toString()).getJSONObject(0);
                    visitor = new JSONObject(data.getString("VISITOR"));
                    visitation = new JSONObject(data.getString("VISITATION"));
                    resident = new JSONObject(data.getString("RESIDENT_DETAIL"));
                } catch (JSONException e) {
                    Log.d(tag, "Fail to catch json data. ");
                    // A parse failure is turned into the failure path, so onPostExecute shows a
                    // dialog instead of reading objects that were never set.
                    success = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it is closed even when the
            // fragment has been detached meanwhile.
            CommonUtilities.dismissProgressDialog();
            // Once detached, getResources and the view fields can no longer be used, so the result
            // is dropped.
            if (!isAdded()) {
                return;
            }
            if (!success) {
                Object error = response.get("error");
                // The server's error text is preferred; when the reply has no error key, for
                // example a successful reply whose JSON failed to parse, the no-record message is
                // shown.
                CommonUtilities.showMessageDialog(getActivity(), error == null ? getResources().getString(R.string.txt_no_record_found) : error.toString(), false);
                return;
            }
            // optString returns "" for a missing key, so an absent status gets an empty label from
            // statusLabel and keeps the QR button hidden.
            status = visitation.optString("status");
            qrCode = visitation.optString("qrCode");
            hostNameText.setText(orDash(resident.optString("residentName")));
            neighbourhoodNameText.setText(orDash(resident.optString("neighbourhoodName")));
            addressText.setText(orDash(resident.optString("neighbourhoodAddress")));
            unitNoText.setText(orDash(resident.optString("unit")));
            // Upper-casing happens after the dash substitution, so a missing date still shows "-".
            visitDateText.setText(orDash(visitation.optString("visitDate")).toUpperCase());
            visitTimeText.setText(orDash(visitation.optString("visitTime")));
            visitPurposeText.setText(orDash(visitation.optString("visitPurpose")));
            statusText.setText(statusLabel(status));
            // As on the member's screen, only an approved or checked-in visit has a pass to show.
            qrButton.setVisibility(status.equals("A") || status.equals("I") ? View.VISIBLE : View.GONE);
            // The VISITOR object is only read here, for the log line.
            Log.d(tag, "visitor " + visitor.optString("name") + " from " + callerSource);
        }
    }

    /**
     * Maps the server's one-letter status codes to label strings; an unknown code is shown as it
     * is, so "X" displays as "X" and "" displays as empty.
     */
    private String statusLabel(String code) {
        switch (code) {
            case "A": return getString(R.string.txt_status_accept);
            case "P": return getString(R.string.txt_pending_confirmation);
            case "R": return getString(R.string.txt_status_reject);
            case "C": return getString(R.string.txt_cancelled);
            case "T": return getString(R.string.txt_expired);
            case "I": return getString(R.string.txt_checked_in2);
            case "O": return getString(R.string.txt_checked_out2);
            default: return code;
        }
    }

    /**
     * Covers both an empty value and the text "null", which optString returns for a JSON null; for
     * example "" and "null" give "-", and "12A" stays "12A".
     */
    private static String orDash(String value) {
        return TextUtils.isEmpty(value) || value.equals("null") ? "-" : value;
    }
}
