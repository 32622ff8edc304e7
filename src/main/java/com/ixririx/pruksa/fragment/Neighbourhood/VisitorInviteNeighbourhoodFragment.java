/*
 * Collects a visitor name, a neighbourhood name and a management email, and sends them as an
 * invitation request to the web service on a background task. onCreate reads the caller's name
 * from FRAGMENT_FROM and, depending on it, a prefilled neighbourhood name; initViews then puts
 * that into the form as locked or editable text. The send button checks the three fields in order,
 * then network and host reachability, then starts VisitorInviteNeighbourhoodTask. That task stores
 * the response in fields that onPostExecute reads to show a success or error dialog. Pressing OK
 * on the dialog hides this fragment and adds SearchNeighbourhoodFragmentNew on top of it.
 */
package com.ixririx.pruksa.fragment.Neighbourhood;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

public class VisitorInviteNeighbourhoodFragment extends Fragment {
    private Button sendButton;
    private EditText nameInput, neighbourhoodNameInput, emailInput;
    private LinearLayout visitorLayout;
    private String visitorName, neighbourhoodName, managementEmail;
    private TextView titleView;
    private ImageButton backButton;
    /**
     * Sent as the sAction parameter so the web service knows which request this is.
     */
    private String sendAction = "sendInviteNeighbourhood";

    /**
     * One RequestParams object is shared by every send from this fragment; each task sets the same
     * four keys on it.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * visitCompanyName starts as "" so it can serve as the fallback when the argument is missing.
     */
    private String companyId = "", fragmentFrom = "", placeholder = "", visitCompanyName = "";
    private int requestCode = 0;
    SessionManager sessionManager;
    /**
     * responseData, isSuccess and errorMessage are written in doInBackground and read in
     * onPostExecute, which runs after it on the UI thread.
     */
    HashMap<String, Object> responseData;
    Boolean isSuccess;
    String errorMessage;
    private AlertDialog dialog;
    private String searchInput;
    private String previousFragment = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_visitor_invite_neighbourhood_to_join, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // initViews comes first because it fills the fields that setListeners attaches listeners
        // to.
        initViews(rootView);
        setListeners();

        return rootView;
    }


    public void initViews(View rootView) {

        titleView = (TextView) rootView.findViewById(R.id.tv_sn_fragment_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        sendButton = (Button) rootView.findViewById(R.id.btn_send);
        nameInput = (EditText) rootView.findViewById(R.id.edt_name);
        neighbourhoodNameInput = (EditText) rootView.findViewById(R.id.edt_neighbourhood_name);
        emailInput = (EditText) rootView.findViewById(R.id.edt_management_email);
        visitorLayout = (LinearLayout) rootView.findViewById(R.id.ll_visitor);


        titleView.setText(getResources().getString(R.string.txt_invite_neighbourhood));

        // When coming from NeighbourhoodNotReadyResponseFragment the name is fixed and locked.
        // When coming from the search screen, the search text is offered but can be edited. Any
        // other caller leaves the field as the layout defines it.
        if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
            neighbourhoodNameInput.setText(visitCompanyName);
            neighbourhoodNameInput.setEnabled(false);
        } else if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            neighbourhoodNameInput.setText(searchInput);
            neighbourhoodNameInput.setEnabled(true);
        }


    }

    // fragment onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            companyId = (String) sessionManager.getUserDetails().get("companyid");
        }


        Bundle bundle = getArguments();

        if (bundle != null) {
            // The caller's name here decides which of the optional arguments below are read.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
                // The two-argument getString keeps the current "" when VISIT_COMPANY_NAME is
                // absent.
                visitCompanyName = bundle.getString("VISIT_COMPANY_NAME", visitCompanyName);
            }

            if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                searchInput = bundle.getString("input_search");
                // Stored but not used by the code in this class.
                previousFragment = bundle.getString("fragment_before");
            }

        }

        //to know the bundle whether got data from previous fragment
        Log.d("VisitorInviteNeighbourhoodFragment", "bundle: " + bundle);


    }

    // hide keyboard
    public void hideKeyboard(View v) {
        // Any view in the window works here, since only its window token is needed to close the
        // soft keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setListeners() {

        //hide keyboard when unfocus EditText in parentView
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning false lets the touch continue to normal handling after the keyboard is
                // hidden.
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });


        // listener for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Each of the three inputs closes the keyboard when it loses focus, so moving away from a
        // field leaves no keyboard open.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        neighbourhoodNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });


        // listener for send button
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Old errors are cleared first so only the problem found on this press is shown.
                nameInput.setError(null);
                neighbourhoodNameInput.setError(null);
                emailInput.setError(null);

                visitorName = nameInput.getText().toString();
                neighbourhoodName = neighbourhoodNameInput.getText().toString();
                managementEmail = emailInput.getText().toString();

                // to focus to first empty field
                boolean cancel = false;
                View focusView = null;

                // The else-if chain flags only the first empty field. Example: with name and email
                // both empty, only the name gets the error and the focus.
                if (TextUtils.isEmpty(visitorName)) {
                    nameInput.setError(getString(R.string.error_field_required));
                    focusView = nameInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(neighbourhoodName)) {
                    neighbourhoodNameInput.setError(getString(R.string.error_field_required));
                    focusView = neighbourhoodNameInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(managementEmail)) {
                    emailInput.setError(getString(R.string.error_field_required));
                    focusView = emailInput;
                    cancel = true;
                }


                if (cancel) {
                    // focusView is set whenever cancel is true, because every branch that sets
                    // cancel also sets focusView.
                    focusView.requestFocus();
                } else {

                    // Network availability is checked before host reachability; both failure paths
                    // dismiss any open progress dialog and show a message dialog instead of
                    // starting the task.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            new VisitorInviteNeighbourhoodTask(sendAction, visitorName, neighbourhoodName, managementEmail).execute();
                            // The logged-out flag is cleared right after the task is launched, not
                            // after it finishes.
                            CommonUtilities.loggedOutFlag = false;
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

            }
        });

    }

    // sends the invitation request
    private class VisitorInviteNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        /**
         * The values are copied at creation, so later edits to the form do not change a request
         * already on its way.
         */
        private final String action, visitorName, neighbourhoodName, email;

        WebService webService = new WebService();

        VisitorInviteNeighbourhoodTask(String action, String visitorName, String neighbourhoodName, String email) {
            this.action = action;
            this.visitorName = visitorName;
            this.neighbourhoodName = neighbourhoodName;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opens on the UI thread before the background work and is closed
            // in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... param) {

            requestParams.put("sAction", action);
            requestParams.put("sName", visitorName);
            requestParams.put("sNeighbourhood", neighbourhoodName);
            requestParams.put("sEmail", email);

            // Runs on the background thread; the result map must contain a success entry, which is
            // read next.
            responseData = webService.sendRequest(requestParams);

            //success value
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!isSuccess) {
                Log.e("VisitorInviteNeighbourhoodFragment", "Couldn't get any data from the url");
                // The error entry is read only on failure, so errorMessage keeps its previous
                // value after a success.
                errorMessage = responseData.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // An empty message tells showMessageDialog to show the success text and icon.
            if (isSuccess) {

                showMessageDialog("");

            } else {
                showMessageDialog(errorMessage);
            }


        }

    }


    // to show message dialog
    private void showMessageDialog(String message) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogsView = li.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(dialogsView);
        // Not cancelable, so the dialog closes only through the OK button, which also moves on to
        // the search screen.
        alertDialogBuilder.setCancelable(false);


        LinearLayout rootLayout = (LinearLayout) dialogsView.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogsView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogsView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialogsView.findViewById(R.id.img_icon);

        // set the background drawable
        if (Build.VERSION.SDK_INT >= 21) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // to set message
        try {
            // An empty message means success and is swapped for the success string with the tick
            // icon. Any other message is shown as given with the error icon. A thrown exception is
            // only logged, and the dialog is still shown.
            if (message.equals("")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                message = getResources().getString(R.string.txt_invitation_sent_successfully);
            } else {
                imgIcon.setImageResource(R.drawable.icn_error);
            }
            tvMsg.setText(message);
        } catch (Exception e) {
            Log.e("VisitorInviteNeighbourhoodFragment", "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        // The window background is made transparent so that only the layout's own background is
        // visible around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Fragment searchNeighbourhoodFragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorInviteNeighbourhoodFragment");
                searchNeighbourhoodFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hide plus add keeps this fragment and its form in the manager, so going back
                // from the search screen pops the transaction and shows this screen again.
                fragmentTransaction.hide(VisitorInviteNeighbourhoodFragment.this);
                fragmentTransaction.add(R.id.frame_container, searchNeighbourhoodFragment);
                fragmentTransaction.addToBackStack("VisitorInviteNeighbourhoodFragment");
                fragmentTransaction.commit();

            }
        });

    }


}
