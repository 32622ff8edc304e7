/*
 * Shows a community form or a submitted response as a web page inside a WebView, and turns outcome
 * signals from the page into native dialogs. onCreate reads the signed-in user's details from
 * SessionManager and the arguments bundle (formMode plus either a response id or a CommunityForm).
 * The fragment lifecycle runs onCreate before onCreateView, so initViews can build the page URL
 * from that state. The page calls back through the JavaScript bridge named AndroidFunction; each
 * call is posted to the WebView's queue and mapped to a dialog whose button either closes it or,
 * on success, refreshes the source listing and leaves the fragment. While the page loads, the
 * WebView is hidden behind a progress dialog.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.CommunityForms.CommunityForm;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class CommunityFormsViewEditFragment extends Fragment {

    private SessionManager sessionManager;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String unitId = "";
    /**
     * Name of the fragment that opened this one; only CommunityFormsResponseListingFragment (case
     * ignored) makes a success send the refresh broadcast.
     */
    private String fragmentFrom = "";
    /**
     * Read from the arguments only in modes 2 and 4, which open an existing response.
     */
    private String responseId = "";
    /**
     * Selects the page: 1 form details with a last-update line, 2 response view, 3 new
     * application, 4 edit of a response. Without an arguments bundle it stays 0, and buildUrl then
     * appends no page.
     */
    private int formMode = 0;
    /**
     * Read from the arguments in every mode except 2 and 4; modes 1 and 3 use its form id, and
     * mode 1 also uses its creator and date.
     */
    private CommunityForm communityForm = null;

    private TextView toolbarTitle;
    private ImageButton toolbarBackButton;
    private WebView webView;

    private TextView lastUpdateText;
    private LinearLayout lastUpdateLayout;

    /**
     * Builds a one-button dialog for an action name sent by the page. Unknown names are logged and
     * return before anything is shown. ACTION_SUCCESS picks its message by formMode (3 applied, 4
     * edited); in any other mode it logs an error but still shows the dialog with an empty
     * message.
     */
    private void showActionDialog(final String action) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout dialogRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog drawables are applied only from Lollipop on; older versions skip both
        // calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogRoot.setBackgroundResource(R.drawable.common_dialog);
            dialogBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        String dialogMsgStr = "";
        switch (action) {
            case "ACTION_SUCCESS":
                dialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.dialog_icon_thick));
                if (formMode == 3) {
                    dialogMsgStr = getString(R.string.txt_community_form_applied_success_msg);
                } else if (formMode == 4) {
                    dialogMsgStr = getString(R.string.txt_community_form_edited_success_msg);
                } else {
                    Log.e("CommunityFormsViewEditFragment", "Fail to show dialog box, action error!");
                }
                break;
            case "ACTION_SAVED":
                dialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.dialog_icon_thick));
                dialogMsgStr = getString(R.string.txt_community_form_successfully_saved);
                break;
            case "ACTION_FAIL_NOT_SAVED":
                dialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert));
                dialogMsgStr = getString(R.string.txt_community_form_edit_not_saved);
                break;
            case "ACTION_FAIL_EMPTY_FORM":
                dialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert));
                dialogMsgStr = getString(R.string.txt_community_form_is_empty);
                break;
            default:
                Log.e("CommunityFormsViewEditFragment", "Please check your action passed in!");
                return;
        }

        dialogMsg.setText(dialogMsgStr);
        alertDialog = builder.create();
        // A transparent window lets the layout's own background show instead of the default dialog
        // frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The listener reads the alertDialog field, which this call has just set to the dialog it
        // created.
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (action) {
                    case "ACTION_SUCCESS":
                        // Only the response listing is told to reload, so a new or edited response
                        // shows up there once this fragment is popped.
                        if (fragmentFrom.equalsIgnoreCase("CommunityFormsResponseListingFragment")) {
                            Intent intent = new Intent("com.ixririx.pruksa.community_form.refresh_listing");
                            // refresh listing without showing progress
                            intent.putExtra("show_progress", false);
                            getActivity().sendBroadcast(intent);
                        }

                        // close alert dialog and go back
                        alertDialog.dismiss();
                        getActivity().getSupportFragmentManager().popBackStack();
                        break;
                    case "ACTION_SAVED":
                    case "ACTION_FAIL_NOT_SAVED":
                    case "ACTION_FAIL_EMPTY_FORM":
                        alertDialog.dismiss();
                        break;
                    default:
                        Log.e("CommunityFormsViewEditFragment", "Please check your action passed in!");
                        break;
                }
            }
        });
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * Chooses the web host from CommonUtilities.appBaseUrlTest and returns the page URL for
     * formMode, or null when the base URL matches none of the known hosts. The test host maps to
     * itself, and a base URL on the app2 host maps to the www host. A base URL whose host equals
     * the app_base_url string resource keeps its own authority, port included.
     */
    private String buildUrl() {
        String myBaseUrl;
        String host;
        Uri.Builder urlBuilder;

        myBaseUrl = CommonUtilities.appBaseUrlTest;

        if (myBaseUrl.contains("test.community-portal.example")) {
            host = "test.community-portal.example";
        } else if (CommonUtilities.appBaseUrlTest.contains("app2.community-portal.example")) {
            host = "www.community-portal.example";
        } else if (Uri.parse(myBaseUrl).getHost().equals(Uri.parse(getString(R.string.app_base_url)).getHost())) {
            // The base URL set for this machine: its own server serves the pages, over its own scheme.
            host = Uri.parse(myBaseUrl).getEncodedAuthority();
        } else {
            Log.e("Webview URL", "INVALID HOST or HOST ERROR");
            return null;
        }

        urlBuilder = new Uri.Builder();
        // Pages live under /app; only the host of the base URL is carried over, not its path.
        urlBuilder.scheme("https")
                .authority(host)
                .appendPath("app");
        if (host.equals(Uri.parse(myBaseUrl).getEncodedAuthority())) {
            urlBuilder.scheme(Uri.parse(myBaseUrl).getScheme()).encodedAuthority(host);
        }

        switch (formMode) {
            case 1:
                urlBuilder.appendPath("community_form_details_mobile.php")
                        .appendQueryParameter("iFormId", communityForm.getFormId());
                break;
            case 3:
                urlBuilder.appendPath("community_form_application_mobile.php")
                        .appendQueryParameter("g_userid", userId)
                        .appendQueryParameter("g_propertyid", unitId)
                        .appendQueryParameter("g_companyid", companyId)
                        .appendQueryParameter("g_userrole", userType)
                        .appendQueryParameter("iFormId", communityForm.getFormId());
                break;
            case 2:
                urlBuilder.appendPath("community_form_response_view_mobile.php")
                        .appendQueryParameter("iResponseId", responseId);
                break;
            case 4:
                urlBuilder.appendPath("community_form_application_edit_mobile.php")
                        .appendQueryParameter("iResponseId", responseId);
                break;
        }

        Log.d("CommunityFormURL", urlBuilder.toString());

        return urlBuilder.toString();
    }

    /**
     * onProgressChanged calls this on every step below 100, reusing the one dialog created in
     * onCreateView. setContentView comes after show() because ProgressDialog installs its own
     * layout when first shown, which would replace a content view set earlier.
     */
    private void showProgress() {
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.loading_indicator_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_forms_view_edit, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Created before initViews, whose page load triggers the progress callbacks that use it.
        progressDialog = new ProgressDialog(getContext());

        // initialise views
        initViews(rootView);
        // Needs the back button that initViews has just looked up.
        setBackListener();

        return rootView;
    }

    /**
     * Finds the views, configures the WebView and starts loading the page, so formMode and the
     * arguments must already have been read in onCreate.
     */
    public void initViews(View rootView) {
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarBackButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        lastUpdateText = (TextView) rootView.findViewById(R.id.tv_last_update);
        lastUpdateLayout = (LinearLayout) rootView.findViewById(R.id.ll_last_update);

        // set toolbar title
        toolbarTitle.setText(getResources().getString(R.string.txt_community_forms));

        // webView
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The page can reach the AndroidFunction bridge registered next only with JavaScript on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new myJavascriptInterface(getContext()), "AndroidFunction");
        webView.setWebChromeClient(new myWebChromeClient());
        webView.loadUrl(buildUrl());

        // NOTE: display last_update text view if is in form mode : view
        if (formMode == 1) {
            // Only the details view shows who last changed the form and when, as "label: creator,
            // date".
            lastUpdateLayout.setVisibility(View.VISIBLE);
            String lastUpdateStr = getResources().getString(R.string.txt_last_update) + ": " + communityForm.getCreatorName() + ", " + communityForm.getLastUpdated();
            lastUpdateText.setText(lastUpdateStr);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // These session values feed the query of the mode 3 application page.
        HashMap<String, String> user = sessionManager.getUserDetails();
        // get token
        token = user.get("token");
        // get user id
        userId = user.get("userid");
        // get company id
        companyId = user.get("companyid");
        //get usertype
        userType = user.get("usertype");
        unitId = user.get("unitid");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragmentFrom");
            formMode = bundle.getInt("formMode");
            // Modes 2 and 4 read only the response id and leave communityForm null; every other
            // mode reads only the serialized form.
            if (formMode == 2 || formMode == 4) {
                // get response_id from response listing
                responseId = bundle.getString("responseId");
            } else {
                // get communityForm object from community listing
                communityForm = (CommunityForm) bundle.getSerializable("communityFormObj");
            }
            Log.d("CommunityFormsViewEditFragment", "bundle: " + bundle);
        }
    }

    /**
     * Hides the action bar again and pops this fragment off the back stack, returning to whatever
     * opened it.
     */
    public void setBackListener() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

                // close fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * create a class to include methods which is used in JS code.
     */
    private class myJavascriptInterface {

        Context context;

        /** Instantiate the interface and set the context */
        myJavascriptInterface(Context c) {
            context = c;
        }

        /**method to show action dialog, call in JS */
        @JavascriptInterface
        public void action(String action) {
            // Upper-casing lets the page send names in any case; for example, "action_saved"
            // matches ACTION_SAVED.
            String jsAction = action.toUpperCase();
            // The page calls this on the WebView's own thread; the dialog is shown on the main one.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showActionDialog(jsAction);
                }
            });
        }
    }

    /**
     * Keeps the WebView hidden behind the progress dialog until loading reports 100, then reveals
     * it and dismisses the dialog.
     */
    class myWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress < 100) {
                showProgress();
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
                dismissProgress();
            }
        }
    }
}
