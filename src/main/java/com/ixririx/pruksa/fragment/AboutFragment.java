/*
 * Shows the About page in a WebView, in the language saved in the app preferences. When the view
 * is created, the saved code is read, mapped to a Locale and applied to the app Resources. The
 * activity action bar is hidden and a server URL carrying the code is loaded. The back button
 * restores or keeps hiding the action bar depending on which fragment opened this one, then pops
 * the back stack.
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

import java.util.Locale;

public class AboutFragment extends Fragment {

    private SharedPreferences preferences;
    private String languageCode;
    private Locale locale;
    private TextView nameView, toolbarTitle;
    private ImageButton toolbarIcon;
    /**
     * Starts as "" so the back handler's equalsIgnoreCase never sees null, even without arguments.
     */
    private String fromFragment = "";
    private final String TAG = "AboutFragment";

    public AboutFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_common_webview, container, false);

        // A missing "languageCode" key defaults to "th", which matches no switch case and so falls
        // to the default Thai locale.
        preferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        languageCode = preferences.getString("languageCode", "th");
        // The locale is applied before getString below, so the title text resolves in the chosen
        // language.
        updateLocale();

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        nameView = (TextView) view.findViewById(R.id.tv_name);
        nameView.setText(getString(R.string.txt_about_us));

        Bundle args = getArguments();

        if (args != null) {
            fromFragment = args.getString("FRAGMENT_FROM", "");
            Log.d(TAG, "bundle: " + args);
        }

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imageButton.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v)
                           {
                               // Returning to InformationFragment keeps the action bar hidden; any
                               // other caller gets it shown again before the pop.
                               if(fromFragment.equalsIgnoreCase("InformationFragment"))
                               {
                                   ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                               }
                               else {
                                   ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                               }

                               getActivity().getSupportFragmentManager().popBackStack();
                           }
        });

        // The unmapped stored code goes into the query, e.g. "EN" stays "EN" and is not turned
        // into "en".
        String url = "https://www.residence.example/mobile/aboutus?sLang=" + languageCode;

        WebView webview = (WebView) view.findViewById(R.id.webView);
        webview.loadUrl(url);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        boolean isJavaScriptEnabled  = webview.getSettings().getJavaScriptEnabled();

        return view;
    }

    /**
     * Maps the stored code to a Locale language and writes it into the shared Resources
     * configuration, so later lookups through these Resources use it too. Matching is
     * case-sensitive: "MY" becomes "ms", but "my" or any unknown code becomes "th".
     */
    public void updateLocale() {
        String langCode;

        switch (languageCode)
        {
            case "SC":
                langCode = "zh";
                break;
            case "EN":
                langCode = "en";
                break;
            case "IN":
                langCode = "in";
                break;
            case "MY":
                langCode = "ms";
                break;
            case "NE":
                langCode = "ne";
                break;
            case "SP":
                langCode = "es";
                break;
            case "TK":
                langCode = "tr";
                break;
            case "VI":
                langCode = "vi";
                break;
            case "HI":
                langCode = "hi";
                break;
            case "TC":
                langCode = "za";
                break;
            case "AR":
                langCode = "ar";
                break;
            case "TH":
            default:
                langCode = "th";
                break;
        }

        locale = new Locale(langCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }
}
