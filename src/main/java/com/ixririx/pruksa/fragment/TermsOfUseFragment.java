/*
 * Shows the terms-of-use page in a WebView, after switching the fragment's resources to the saved
 * app language. onCreateView reads the language code from shared preferences and applies it
 * through setLocale. It then copies the session's user fields when logged in, hides the action bar
 * and the toolbar icon, and loads the page. The layout's own back button pops the back stack. It
 * keeps the action bar hidden or shows it again depending on the FRAGMENT_FROM origin in the
 * arguments.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;
import java.util.Locale;

public class TermsOfUseFragment extends Fragment {

    private String username;
    private String token;
    private String companyId;
    private String condoId;
    private String companyName;
    private String companyType;
    private String companyLogo;
    private TextView nameView;
    private TextView titleView;
    private String languageCode;
    private ImageButton backButton;
    private String userPhoto;
    private String userId;
    private String userType = "";
    private Locale locale;
    private String fromFragment = "";
    private SharedPreferences prefs;
    private final String logTag = "TermsOfUseFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_webview, container, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        // The default "th" is used when no language has been saved.
        languageCode = prefs.getString("languageCode", "th");
        // Must come before getString below so that the title text resolves in the chosen language.
        setLocale();

        SessionManager session = new SessionManager(getActivity());
        // When not logged in, the user fields stay null and userType stays empty.
        if (session.isLoggedIn()) {
            HashMap<String, String> user = session.getUserDetails();
            username = user.get("username");
            token = user.get("token");
            companyId = user.get("companyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoId = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            userPhoto = user.get("userphoto");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        titleView = (TextView)getActivity().findViewById(R.id.toolbar_title);
        backButton = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        // The activity's toolbar icon is hidden while this page shows; the back action uses the
        // layout's own button instead.
        backButton.setVisibility(View.GONE);

        nameView = (TextView)rootView.findViewById(R.id.tv_name);
        nameView.setText(getString(R.string.txt_term_of_use));
        Bundle bundle = getArguments();

        if (bundle!=null ){
            fromFragment = bundle.getString("FRAGMENT_FROM", "");
            Log.d(logTag, "bundle: " + bundle);
        }

        ImageButton img_back = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar stays hidden only when the origin is InformationFragment,
                // compared case-insensitively. Any other origin, including an empty one, shows it
                // again before the pop.
                if (fromFragment.equalsIgnoreCase("InformationFragment")) {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                }
                else {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                }

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        WebView webView = (WebView)rootView.findViewById(R.id.webView);
        webView.loadUrl("https://www.app-portal.example/terms");
        webView.getSettings().setSupportZoom(true);
        // Wide viewport together with overview mode lays the page out at its full width and zooms
        // out so it fits the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();
        return rootView;
    }


    /**
     * Maps the two-letter app codes to language tags, case-sensitively; for example "SP" gives
     * "es" and "MY" gives "ms". The fragment's Resources configuration is then changed in place
     * through updateConfiguration.
     */
    public void setLocale() {
        switch (languageCode) {
            case "EN":
                locale = new Locale("en");
                break;
            case "TK":
                locale = new Locale("tr");
                break;
            case "AR":
                locale = new Locale("ar");
                break;
            case "TH":
                locale = new Locale("th");
                break;
            case "TC":
                locale = new Locale("za");
                break;
            case "IN":
                locale = new Locale("in");
                break;
            case "SC":
                locale = new Locale("zh");
                break;
            case "HI":
                locale = new Locale("hi");
                break;
            case "MY":
                locale = new Locale("ms");
                break;
            case "NE":
                locale = new Locale("ne");
                break;
            case "SP":
                locale = new Locale("es");
                break;
            case "VI":
                locale = new Locale("vi");
                break;
            // Any code not listed lands here and gives Thai; this includes the lowercase default
            // "th", since the cases only match uppercase codes.
            default:
                locale = new Locale("th");

        }
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

}
