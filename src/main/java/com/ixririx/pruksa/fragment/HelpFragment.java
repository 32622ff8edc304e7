/*
 * Shows a help web page chosen by the signed-in user's role and the saved app language.
 * onCreateView first applies the saved language to the resources, then reads the session, hides
 * the activity's action bar and toolbar icon, and reduces the user type to a help category. That
 * category and the stored language code go into the query string of the page loaded in the
 * WebView. The back button pops this fragment off the back stack, and it shows the action bar
 * again unless the fragment was opened from InformationFragment.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class HelpFragment extends Fragment {
    private final String TAG = "HelpFragment";
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    private TextView nameText;
    /**
     * Session values are copied in onCreateView; userType is the one that decides which help
     * category is requested.
     */
    private String token;
    private String userId;
    private String companyId;
    /**
     * Starts as "" so the switch in onCreateView gets a non-null value when no one is logged in; a
     * switch on a null String throws a NullPointerException.
     */
    private String userType = "";
    private String username;
    private String companyName;
    private String companyLogo;
    /**
     * Stays "" for any user type the switch does not list, so the request then carries an empty
     * sUserType.
     */
    private String userCategory = "";
    private String condoId;
    private String companyType;
    private String userPhoto;
    /**
     * Set by updateLocale and written into the resources configuration.
     */
    private Locale locale;
    private SharedPreferences prefs;
    private String languageCode;

    /**
     * Taken from the FRAGMENT_FROM argument; the back button reads it to decide whether to show
     * the action bar again.
     */
    private String fragmentFrom = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_webview, container, false);

        Context mContext = getActivity().getApplicationContext();
        // The same preference file is read twice in this method: once to set the locale and once
        // to build the request.
        prefs = mContext.getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        // The default "th" is lowercase and matches no case in updateLocale, so with nothing saved
        // the method keeps its own fallback, "th", and the result is the same.
        languageCode = prefs.getString("languageCode", "th");
        // Must run before getString below, so that the help title resolves in the chosen language.
        updateLocale();//apply the saved language

        //get session data
        SessionManager sessionManager = new SessionManager(getActivity());
        // If nobody is logged in, the session fields stay null and userType stays "". No case in
        // the switch below matches "", so userCategory keeps its empty default.
        if (sessionManager.isLoggedIn()) {
            HashMap<String, String> sessionData = sessionManager.getUserDetails();

            username = sessionData.get("username");
            token = sessionData.get("token");
            companyId = sessionData.get("companyid");
            companyName = sessionData.get("companyname");
            userType = sessionData.get("usertype");
            companyLogo = sessionData.get("companylogo");
            condoId = sessionData.get("condoid");
            userId = sessionData.get("userid");
            companyType = sessionData.get("companytype");
            userPhoto = sessionData.get("userphoto");
        }

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //view binding
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // The toolbar belongs to the activity, so this icon stays hidden until other code shows
        // it.
        toolbarIcon.setVisibility(View.GONE);

        nameText = (TextView) view.findViewById(R.id.tv_name);
        nameText.setText(getString(R.string.txt_help));

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Missing key or missing arguments both leave fragmentFrom as "", which takes the
            // show-action-bar branch on back.
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
            Log.d(TAG, "bundle: " + bundle);
        }

        //button listener
        ImageButton imgNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returning to InformationFragment keeps the action bar hidden; any other caller
                // gets it shown before the pop.
                if (fragmentFrom.equalsIgnoreCase("InformationFragment")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                }

                // Removes the top back-stack entry; this only returns to the caller if the caller
                // added this fragment with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Re-read with an empty default and not mapped through updateLocale, so the request
        // carries the raw stored code, for example "EN", or an empty value if nothing was saved.
        languageCode = prefs.getString("languageCode", "");
        //map the user type to its help category
        switch (userType) {
            case "OWNER":
                userCategory = "MANAGEMENT";
                break;
            case "RESIDENT":
                userCategory = "RESIDENT";
                break;
            case "RESIDENTOWNER":
                userCategory = "RESIDENT";
                break;
            case "COMMITTEE":
                userCategory = "MANAGEMENT";
                break;
            case "SECGUARDHS":
                userCategory = "SECURITY";
                break;
            case "SECGUARD":
                userCategory = "SECURITY";
                break;
            case "SECADMIN":
                userCategory = "SECURITY";
                break;
            case "VISITOR":
                userCategory = "VISITOR";
                break;
            case "STAFF":
                userCategory = "MANAGEMENT";
                break;
        }

        // Values are concatenated without URL encoding; an OWNER user with "EN" saved gets
        // sUserType=MANAGEMENT&sLang=EN.
        String url = "https://www.community-help.example/mobile/help?sUserType=" + userCategory + "&sLang=" + languageCode;
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.loadUrl(url);
        // Zoom, a wide viewport and overview mode let the page be laid out at full width and
        // scaled to fit the screen; JavaScript is turned on for the page's scripts.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().getJavaScriptEnabled();
        return view;
    }

    /**
     * Maps the stored code in languageCode to a Java language tag and writes it into the Resources
     * configuration, so later string lookups use that language. Any code not listed, including
     * lowercase values, keeps the "th" fallback.
     */
    public void updateLocale() {
        String language = "th";
        switch (languageCode) {
            case "EN":
                language = "en";
                break;
            case "TH":
                language = "th";
                break;
            case "TK":
                language = "tr";
                break;
            case "IN":
                language = "in";
                break;
            case "MY":
                language = "ms";
                break;
            case "HI":
                language = "hi";
                break;
            case "VI":
                language = "vi";
                break;
            case "NE":
                language = "ne";
                break;
            case "SC":
                language = "zh";
                break;
            case "TC":
                language = "za";
                break;
            case "AR":
                language = "ar";
                break;
            case "SP":
                language = "es";
                break;
        }
        // For example a stored "SC" reaches this point as "zh", and "MY" as "ms".
        locale = new Locale(language);
        Resources resources = getResources(); //get default resources
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Changes the configuration of the Resources object returned by getResources in place, so
        // the change reaches every later lookup through that object, not just this fragment's.
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
