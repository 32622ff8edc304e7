/*
 * Shows the page named by the url argument inside a full-screen WebView with its own back button,
 * hiding the activity's action bar and toolbar icon. onCreate reads the arguments, then
 * onCreateView builds the view, adds the stored language to the URL and loads it. myWebViewClient
 * decides where each link goes. Links on the site's own host stay in the view, security-guard
 * users stay on their first page, and other users' links open in an outside app. For pages opened
 * from ImportantDocumentTab, leaving also trims the back stack and shows the action bar again.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.Locale;

public class WebviewFragment extends Fragment {
    /**
     * Stays empty when no one is logged in, so the security-guard rule in the client never applies
     * then.
     */
    private String userType = "";

    private String url = "";
    private String title = "";
    /**
     * First URL a security-guard user is allowed to load; empty until that first navigation.
     */
    private String lastUrl = "";

    /**
     * Can become null if the arguments hold the key with a null value, which is why each use
     * checks for null.
     */
    private String fragmentFrom = "";
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    private TextView nameView;
    private SharedPreferences preferences;
    private String languageCode;

    // this will define the new region you want the locale defaults set to.
    private Locale locale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_webview,
                container, false);
        // Source of the stored languageCode used for the URL and for applyLocale.
        preferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        //Check is device login yet
        SessionManager sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            userType = (String) sessionManager.getUserDetails().get("usertype");
        }
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        nameView = (TextView)rootView.findViewById(R.id.tv_name);
        // onCreate has already run, so title holds the argument value or an empty string.
        nameView.setText(title);
        ImageButton imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar comes back only for the ImportantDocumentTab origin; for other
                // origins it stays hidden after the pop.
                if(fragmentFrom != null && fragmentFrom.equalsIgnoreCase("ImportantDocumentTab")){
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
                // Resets the app resources to the stored language after leaving the page.
                applyLocale();
            }
        });

        // With nothing stored this is "th". In applyLocale, lowercase "th" matches no case and so
        // falls to the Thai default.
        languageCode = preferences.getString("languageCode", "th");

        final WebView myWebView = (WebView) rootView.findViewById(R.id.webView);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().getJavaScriptEnabled();
        // Set before loadUrl so the first page and any redirects pass through the link rules.
        myWebView.setWebViewClient(new myWebViewClient());
        // The language parameter is added only when no FRAGMENT_FROM was given. It starts with
        // "?", so for example "page" with "EN" becomes "page?sLang=EN".
        // A URL that already has a query gets "&" instead. The url field itself keeps no
        // language, so a view rebuilt from the back stack adds it only once.
        String baseUrl = url;
        if((fragmentFrom == null || fragmentFrom.equalsIgnoreCase(""))){
            if(!languageCode.equalsIgnoreCase("")){
                url += (url.contains("?") ? "&" : "?") + "sLang=" + languageCode;
            }
        }
        myWebView.loadUrl(url);
        url = baseUrl;
        return rootView;
    }

    public WebviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // With no arguments, url stays empty and an empty address is loaded.
        if(b != null)
        {
            if(b.containsKey("FRAGMENT_FROM")){
                fragmentFrom = b.getString("FRAGMENT_FROM");
            }
            url = b.getString("url", url);
            title = b.getString("title", title);
            Log.d("WebviewFragment", "bundle: " + b);
        }

    }

    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String host = Uri.parse(url).getHost();
            // Uri.getHost returns null for URIs such as "mailto:" ones, so those skip this rule
            // and follow the ones below.
            if (host != null && host.contains("residence-portal.example")) {
                // This is my website, so do not override; let my WebView load
                // the page
                return false;
            }
            if (userType.equalsIgnoreCase("SECGUARD") || userType.equalsIgnoreCase("SECGUARDHS")) {
                // Example: the first link "A" is stored and loads. A later "A" loads again, while
                // "B" returns true and is neither loaded nor sent to another app.
                if (!lastUrl.isEmpty() && !lastUrl.equals(url)) {
                    return true;
                }
                else
                {
                    lastUrl = url;
                    return false;
                }
            }

            // Otherwise, the link is not for a page on my site,
            // so launches another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

            if(fragmentFrom != null && fragmentFrom.equalsIgnoreCase("ImportantDocumentTab")){
                // Drops every back-stack entry from index 1 upward, leaving only the first entry.
                popBackStackTo(1);
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
            }

            return true;
        }
    }

    /**
     * Pops the entry at the given index and every entry above it, inclusive. For example, with 3
     * entries and position 1, only entry 0 remains.
     */
    private void popBackStackTo(int position) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // An index past the last entry would throw, so then nothing is popped.
        if (fm.getBackStackEntryCount() <= position) {
            return;
        }
        if (fm.getBackStackEntryCount() > 0) {
            int id = fm.getBackStackEntryAt(position).getId();
            // 1: pop inclusive of the given entry
            fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Maps the stored two-letter app code to a Locale and applies it to this app's resources.
     */
    public void applyLocale()
    {
        switch(languageCode)
        {
            case "EN":
                locale = new Locale("en");
                break;
            case "TH":
            // default shares the Thai branch, so an unknown code such as "FR" gives Thai; case
            // order does not change which label matches.
            default:
                locale = new Locale("th");
                break;
            case "HI":
                locale = new Locale("hi");
                break;
            case "SP":
                locale = new Locale("es");
                break;
            case "IN":
                locale = new Locale("in");
                break;
            case "MY":
                locale = new Locale("ms");
                break;
            case "SC":
                locale = new Locale("zh");
                break;
            case "TC":
                locale = new Locale("za");
                break;
            case "TK":
                locale = new Locale("tr");
                break;
            case "AR":
                locale = new Locale("ar");
                break;
            case "VI":
                locale = new Locale("vi");
                break;
            case "NE":
                locale = new Locale("ne");
                break;
        }

        Resources ress = getResources();
        DisplayMetrics dm = ress.getDisplayMetrics();
        android.content.res.Configuration conf = ress.getConfiguration();
        // Applies to the resources of this app only; views already inflated keep their text until
        // they are rebuilt.
        conf.locale = locale;
        ress.updateConfiguration(conf, dm);
    }

}
