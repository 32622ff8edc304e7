/*
 * Shows the closing signature of a defect ticket on a read-only screen, making no network request
 * of its own. onCreate checks the session and reads the user details into fields. onCreateView
 * inflates the layout, finds the text views, wires the back button, and copies the ticket fields
 * and the serialized Signature from the fragment arguments into those views.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.Signature;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class DefectReportTicketSignatureFragment extends Fragment {

    private View toolbarLayout;
    private ImageButton toolbarBackButton;
    private LinearLayout rootLayout;
    private TextView toolbarTitle;

    private SessionManager sessionManager;
    private String companyId;
    private String condoId;
    private String ticketId = "";

    private RequestParams request = new RequestParams();
    private ProgressDialog progressDialog;

    private String token = "";
    private String userId = "";
    private String username = "";
    private String userType = "";

    private TextView lotNoText, unitNoText, dateTimeText, reportedByText, relationshipText, closedByText, signatureRelationshipText, closedOnText, remarkText, ticketIdText;

    /**
     * Must run before setListeners and before the arguments are shown, since both use the views
     * found here.
     */
    private void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        ticketIdText = (TextView) view.findViewById(R.id.tv_ticket_id);
        dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
        lotNoText = (TextView) view.findViewById(R.id.tv_lot_no);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        reportedByText = (TextView) view.findViewById(R.id.tv_reported_by);
        relationshipText = (TextView) view.findViewById(R.id.tv_relationship);
        closedByText = (TextView) view.findViewById(R.id.tv_ticket_closed_by);
        closedOnText = (TextView) view.findViewById(R.id.tv_ticket_closed_on);
        signatureRelationshipText = (TextView) view.findViewById(R.id.tv_signature_relationship);
        remarkText = (TextView) view.findViewById(R.id.tv_remark);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        toolbarTitle.setText(getResources().getString(R.string.txt_defect_report));
    }

    private void setListeners() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment's back-stack entry to return to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_defect_report_ticket_signature, container, false);
        initViews(view);
        setListeners();

        // The details screen hands over the ticket and its signature; fill the views with them.
        Bundle bundle = getArguments();
        // Without arguments every field keeps the text set in the layout.
        if (bundle != null) {
            // Each text comes from a string argument under its own key; a missing key gives null
            // from getString.
            ticketIdText.setText(bundle.getString("ticket_no"));
            dateTimeText.setText(bundle.getString("date_time"));
            lotNoText.setText(bundle.getString("lot"));
            unitNoText.setText(bundle.getString("unit_name"));
            reportedByText.setText(bundle.getString("reported_by"));
            relationshipText.setText(bundle.getString("relationship"));
            // The signature arrives as a Serializable; when it is absent, the closed-by,
            // relationship, closed-on and remark views keep their layout text.
            Signature signature = (Signature) bundle.getSerializable("signature");
            if (signature != null) {
                closedByText.setText(signature.getName());
                signatureRelationshipText.setText(signature.getRelationship());
                closedOnText.setText(signature.getCreatedTime());
                // Only the remark passes through decodeText before display; the other signature
                // fields are shown as received.
                remarkText.setText(CommonUtilities.decodeText(signature.getRemark()));
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the fields below come from the current
        // session.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        username = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // Logs the user type read from the session for this screen.
        Log.d("DRTicketSignatureFragment", "usertype: " + userType);
    }

}
