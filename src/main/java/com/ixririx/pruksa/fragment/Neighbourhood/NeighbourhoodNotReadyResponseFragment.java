/*
 * Shows a chosen neighbourhood in one of two modes, picked by the RESPONSE argument. "buzz" shows
 * a panel for sending a buzz, and "invite" shows a not-ready panel with invite and activate
 * options. The neighbourhood name is written into both description strings. onCreate reads the
 * session and the arguments, then onCreateView hides the action bar, binds the views and wires the
 * listeners. The buzz button checks connectivity and runs SendBuzzTask, which sends the action and
 * company id through WebService in the background. On success it shows a dialog whose OK button
 * opens the neighbourhood search. The invite and active buttons each push a follow-up fragment
 * over this one on the back stack.
 */
package com.ixririx.pruksa.fragment.Neighbourhood;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

/**
 * Response screen for a neighbourhood that is not ready, shown in "buzz" or "invite" mode.
 * bindViews relies on visitCompanyName and response having been read from the bundle in onCreate(...)
 * first.
 */
public class NeighbourhoodNotReadyResponseFragment extends Fragment {

    /**
     * These are filled from the fragment arguments in onCreate and stay null when no arguments
     * were given.
     */
    private String visitCompanyId, visitCompanyName,visitPropertyType,response;

    private String pendingCompanyId = "";

    private String buzzDesc;
    private Button buzzButton, inviteButton, activeButton;
    private RelativeLayout buzzLayout, notReadyLayout;
    private TextView titleText, buzzDescText, inviteDescText;

    private ImageButton backButton;

    private String notReadyDesc;

    private String fragmentBefore = "", pendingText = "";

    /**
     * This is the sAction value SendBuzzTask sends to the web service.
     */
    private String buzzAction = "sendBuzzToManagement";

    private String extra = "";
    /**
     * A single RequestParams belongs to the fragment and is reused by every SendBuzzTask. Each run
     * puts the same two keys again, overwriting the earlier values.
     */
    RequestParams request = new RequestParams();
    /**
     * SendBuzzTask writes these in doInBackground and reads them in onPostExecute. AsyncTask runs
     * the first before the second, so the read sees the write.
     */
    HashMap<String,Object> responseMap;
    Boolean success;

    SessionManager sessionManager;
    /**
     * This comes from the session. It is not the id sent with a buzz: SendBuzzTask has its own
     * companyId field, and it is given visitCompanyId.
     */
    private String companyId = "";

    /**
     * Kept as a field so the OK listener can dismiss the dialog it belongs to.
     */
    private AlertDialog successDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_neighbourhood_not_ready_response,container,false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // bindViews must run before setListeners, because the listeners are attached to the button
        // fields that bindViews assigns.
        bindViews(view);
        setListeners();

        return view;
    }

    public void bindViews(View view) {
        titleText = (TextView)view.findViewById(R.id.tv_sn_fragment_name);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);
        buzzLayout = (RelativeLayout)view.findViewById(R.id.rl_buzz);
        buzzButton = (Button)view.findViewById(R.id.btn_buzz);
        buzzDescText = (TextView)view.findViewById(R.id.tv_buzz_desc);
        notReadyLayout = (RelativeLayout)view.findViewById(R.id.rl_not_ready);
        inviteButton = (Button)view.findViewById(R.id.btn_invite);
        activeButton = (Button)view.findViewById(R.id.btn_active);
        inviteDescText = (TextView)view.findViewById(R.id.tv_invite_management);

        titleText.setText(visitCompanyName);
        buzzDesc = getActivity().getResources().getString(R.string.txt_buzz_desc2);
        // Every "[Neighbourhood Name]" placeholder in the resource text is replaced. For example,
        // "Buzz [Neighbourhood Name]" with the name "Green Park" becomes "Buzz Green Park".
        buzzDesc = buzzDesc.replace("[Neighbourhood Name]", visitCompanyName);
        buzzDescText.setText(buzzDesc);
        notReadyDesc = getActivity().getResources().getString(R.string.txt_not_ready_desc2);
        notReadyDesc = notReadyDesc.replace("[Neighbourhood Name]", visitCompanyName);
        inviteDescText.setText(notReadyDesc);
        // Any RESPONSE other than "buzz" or "invite" changes neither layout, so both keep the
        // visibility set in the layout XML.
        if(response.equals("buzz")){
            buzzLayout.setVisibility(View.VISIBLE);
            notReadyLayout.setVisibility(View.GONE);
        }else if(response.equals("invite")){
            buzzLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());

        // companyId stays "" unless the session reports a logged-in user. In that case it is read
        // from the user details under "companyid".
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            companyId = (String) sessionManager.getUserDetails().get("companyid");
        }

        Bundle bundle = getArguments();

        if (bundle != null)
        {
            visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
            visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
            visitPropertyType = bundle.getString("VISIT_PROPERTY_TYPE");
            response = bundle.getString("RESPONSE");
            fragmentBefore = bundle.getString("fragment_before");
        }
        Log.d("NeighbourhoodNotReadyResponseFragment", "bundle: " + bundle);
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buzz is sent only if the device has a network and the host answers.
                // Otherwise any open progress dialog is dismissed and a matching error message is
                // shown instead.
                if(CommonUtilities.isNetworkAvailable(getActivity())){
                    if(CommonUtilities.isHostReachable()) {
                        new SendBuzzTask(buzzAction,visitCompanyId).execute();
                        // execute() returns at once, so this flag is cleared before the request
                        // has finished.
                        CommonUtilities.loggedOutFlag = false;
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String error_message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), error_message, false);
                    }
                }else{
                    CommonUtilities.dismissProgressDialog();
                    String error_message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), error_message, false);
                }
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment neighbourhoodInviteFragment = new VisitorInviteNeighbourhoodFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The invite screen receives only the source tag and the neighbourhood name, not
                // the company id.
                Fragment fragment = neighbourhoodInviteFragment;
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "NeighbourhoodNotReadyResponseFragment");
                bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding this fragment and tagging the back-stack entry with its name means a back
                // press removes the new fragment and shows this one again unchanged.
                fragmentTransaction.hide(NeighbourhoodNotReadyResponseFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("NeighbourhoodNotReadyResponseFragment");
                fragmentTransaction.commit();
            }
        });

        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new VisitorSignUpAsMasterAdminFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "NeighbourhoodNotReadyResponseFragment");
                // Unlike the invite path, the sign-up screen also gets the company id.
                bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(NeighbourhoodNotReadyResponseFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("NeighbourhoodNotReadyResponseFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Sends one buzz request. Its action and companyId are fixed when it is built and hide the
     * fragment's own companyId field, and each task uses a new WebService.
     */
    private class SendBuzzTask extends AsyncTask<Void, Void, Void>
    {
        private final String action;
        private final String companyId;
        WebService webService = new WebService();

        SendBuzzTask(String action,String companyId)
        {
            this.action = action;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress dialog opens on the UI thread before the request starts and is closed
            // in onPostExecute whatever the result.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            request.put("sAction", action);
            request.put("iCompanyId", companyId);

            responseMap = webService.sendRequest(request);
            // parseBoolean returns true only for the text "true", in any case. Any other value,
            // such as "1", counts as failure.
            success =  Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE",String.valueOf(responseMap));
            if(! success){
                Log.e("NeighbourhoodNotReadyResponseFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // On failure the user sees no message; only the progress dialog closes and the error
            // is logged.
            if(success){
                showSuccessDialog();
            }
        }
    }

    private void showSuccessDialog(){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        // Because the dialog cannot be cancelled, the back key and outside touches do not close
        // it, and OK is the only way out.
        dialogBuilder.setCancelable(false);

        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog drawables are applied only on API 21 and above; older devices keep
        // the backgrounds from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            tvMsg.setText(getResources().getString(R.string.txt_buzz_dialog));
        } catch (Exception e) {
            Log.e("NeighbourhoodNotReadyResponseFragment", "" + e.getMessage());
        }

        successDialog = dialogBuilder.create();
        // The transparent window background lets the layout's own background shape show without
        // the default dialog frame behind it.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        successDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                // OK adds the search screen on top and leaves this fragment hidden in the back
                // stack, so going back from search returns here.
                SearchNeighbourhoodFragmentNew searchNeighbourhoodFragment = new SearchNeighbourhoodFragmentNew();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(NeighbourhoodNotReadyResponseFragment.this);
                fragmentTransaction.add(R.id.frame_container, searchNeighbourhoodFragment);
                fragmentTransaction.addToBackStack("NeighbourhoodNotReadyResponseFragment");
                fragmentTransaction.commit();
            }
        });
    }
}
