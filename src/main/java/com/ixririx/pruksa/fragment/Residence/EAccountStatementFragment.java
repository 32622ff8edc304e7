/*
 * Shows an account statement from a URL passed in the fragment arguments inside a WebView, then
 * saves a copy of the same URL to the public Downloads folder. onCreate reads the session user
 * details and the arguments into fields. onCreateView hides the action bar, builds the views and,
 * after a one-second loader, attaches the custom client and loads the URL. That client starts the
 * download once a page finishes, or swaps the WebView for a no-document panel when loading reports
 * an error. The back button shows the action bar again and pops the back stack.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.HashMap;

public class EAccountStatementFragment extends Fragment {
    private final String TAG = "EAccountStatementFragment";
    RequestParams helper = new RequestParams();
    private TextView hostNameText;
    private WebView webView;
    private AVLoadingIndicatorView loadingIndicator;
    private SessionManager sessionManager;
    private ImageButton backButton;
    /**
     * Session values are filled in onCreate; htmlUrl stays empty unless the arguments carry an
     * "html" entry.
     */
    private String token = "", userId = "", userName = "", userType = "", fragmentFrom= "", companyId, condoId, htmlUrl = "";
    private RelativeLayout noDocumentLayout;
    private String fileName = "";

    /**
     * Set by each of the three error callbacks below.
     */
    private boolean hasError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar hidden here is shown again only by the back button handler.
        View view = inflater.inflate(R.layout.fragment_e_account_statement, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        initViews(view);
        setBackClickListener();
        return view;
    }
    /**
     * Binds the views, sets up zooming and schedules the delayed page load.
     */
    public void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        webView = (WebView) view.findViewById(R.id.wv_account_statement);
        noDocumentLayout = (RelativeLayout) view.findViewById(R.id.rl_no_document);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        // With a wide viewport and overview mode, the page is scaled out to fit the screen width,
        // and pinch zoom still works with the on-screen buttons hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        hostNameText.setText(getResources().getString(R.string.txt_account_statement));
        CommonUtilities.showLoader(loadingIndicator);

        // Show the loading indicator for a moment, then load the statement URL
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.hideLoader(loadingIndicator);
                // The client is attached only here, so its callbacks fire only for the load
                // started one second after the view is built.
                webView.setWebViewClient(new myWebViewClient());
                webView.loadUrl(htmlUrl);
                webView.setVisibility(View.VISIBLE);
                // The panel is hidden before each load; an error callback may show it again.
                noDocumentLayout.setVisibility(View.GONE);
            }
        }, 1000);

    }

    /**
     * Runs before onCreateView in the fragment lifecycle, so htmlUrl is set before the delayed
     * load reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d(TAG, "usertype: " + userType);

        // Without arguments, fragmentFrom and htmlUrl keep their empty defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            htmlUrl = bundle.getString("html");
            Log.d(TAG, "bundle: " + bundle + fragmentFrom);
        }
    }
    /**
     * Undoes the hidden action bar before leaving, so the previous screen gets its bar back.
     */
    public void setBackClickListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
    }
    /**
     * Downloads the document when a page finishes, and shows the no-document panel on any load
     * error.
     */
    public class myWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onpagefinished");
            // The user may have left before the page finished; nothing is downloaded then.
            if (!isAdded()) {
                return;
            }
            fileName = htmlUrl.substring(htmlUrl.lastIndexOf('/') + 1);
            Log.d(TAG, "file name: " + fileName);
            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;

            File myfile = new File(destination);

            // A file of the same name already in Downloads skips the download, so reloading the
            // page does not queue a second copy.
            if (!myfile.exists()) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(htmlUrl));
                // Creates the Downloads folder if it is missing, so DownloadManager has a place to
                // write.
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                // enqueue returns at once and the system service does the transfer in the
                // background. The toast only says that it has started.
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                Toast.makeText(getActivity(), getResources().getString(R.string.txt_document_downloading), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d(TAG, "onreceivederror");
            // The view is switched at once on the first error, whatever the earlier state.
            hasError = true;
            if (hasError == true) {
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d(TAG, "onreceivedhttperror");
            // HTTP error statuses are handled the same way as network errors.
            hasError = true;
            if (hasError == true) {
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG, "onreceivedsslerror");
            // An SSL error also shows the no-document panel instead of the page.
            hasError = true;
            if (hasError == true) {
                webView.setVisibility(View.GONE);
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }


    }
}
