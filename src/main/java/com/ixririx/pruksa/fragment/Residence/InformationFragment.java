/*
 * Builds the residence information screen. It hides the action bar and soft keyboard, shows the
 * app and Android versions, and links each menu row to another screen. onCreate runs first and
 * reads the logged-in user from SessionManager and the FRAGMENT_FROM argument. onCreateView then
 * binds the views, fills the version texts and attaches the listeners, in that order, because both
 * helpers use the bound fields. Rows open a child fragment on top of this one, an email composer
 * or a web view, and the back button rebuilds the screen named in FRAGMENT_FROM.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.AboutFragment;
import com.ixririx.pruksa.fragment.HelpFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.TermsOfUseFragment;
import com.ixririx.pruksa.fragment.UserGuideListingFragment;
import com.ixririx.pruksa.fragment.WebviewFragment;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class InformationFragment extends Fragment {
    RequestParams params;
    private TextView textAndroidVersion, textApplicationVersion, textHostName;
    private ImageButton buttonBack;
    private LinearLayout linearFaq, linearFeedback, linearRateUs, linearAbout, linearUserGuide, linearTermsOfUse, linearContactUs, linearWebsite, linearSecurity;
    /**
     * userType and fragmentFrom start as "" rather than null; fragmentFrom keeps "" when the
     * fragment gets no arguments, and the back button compares it with equalsIgnoreCase.
     */
    private String token, companyId, condoId, userId, companyName, username, userGender, companyLogo, companyType, userType = "", companyPropertyType, userPhoto, fragmentFrom = "";
    public InformationFragment()
    {
        this.params = new RequestParams();
    }
    /**
     * Set to true in onCreate only when SessionManager reports an active session.
     */
    Boolean loggedIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_information, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // This screen draws its own header text and back button from the layout, so the activity's
        // action bar is hidden and the keyboard starts closed.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        activity.getSupportActionBar().hide();

        textAndroidVersion = (TextView) rootView.findViewById(R.id.tv_android_version);
        textApplicationVersion = (TextView) rootView.findViewById(R.id.tv_application_version);
        linearFaq = (LinearLayout) rootView.findViewById(R.id.linear_faq);
        linearContactUs = (LinearLayout) rootView.findViewById(R.id.linear_contact_us);
        linearWebsite = (LinearLayout) rootView.findViewById(R.id.linear_website);
        linearSecurity = (LinearLayout) rootView.findViewById(R.id.linear_security);
        linearFeedback = (LinearLayout) rootView.findViewById(R.id.linear_feedback);
        linearRateUs = (LinearLayout) rootView.findViewById(R.id.linear_rateus);
        linearAbout = (LinearLayout) rootView.findViewById(R.id.linear_about);
        linearUserGuide = (LinearLayout) rootView.findViewById(R.id.linear_user_guide);
        linearTermsOfUse = (LinearLayout) rootView.findViewById(R.id.linear_terms_of_use);
        textHostName = (TextView) rootView.findViewById(R.id.tv_host_name);
        buttonBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        textHostName.setText(getResources().getString(R.string.txt_information));
        // These rows still get listeners in setClickListeners, but a GONE view cannot be tapped.
        linearFeedback.setVisibility(View.GONE);
        linearRateUs.setVisibility(View.GONE);

        // Both calls must follow the findViewById block: they set text on, and attach listeners
        // to, view fields that are null before it runs.
        showVersionInfo();
        setClickListeners();
        return rootView;
    }

    /**
     * Puts the URL and title into the arguments of a new WebviewFragment under the keys "url" and
     * "title", and shows it in frame_container.
     */
    public void openWebview(String postPageUrl, String actionTitle)
    {
        Fragment newFragment = new WebviewFragment();
        FragmentManager fragm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("url", postPageUrl);
        bundle.putString("title", actionTitle);

        newFragment.setArguments(bundle);
        FragmentTransaction trans = fragm.beginTransaction();
        // replace removes this fragment's view. Because the transaction is on the back stack, Back
        // pops it and onCreateView runs again, rebuilding this screen.
        trans.replace(R.id.frame_container, newFragment);
        trans.addToBackStack("InformationFragment");
        trans.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user fields are filled only when sessionManager.isLoggedIn() returns true. Otherwise loggedIn
        // stays false, userType stays "" and the other fields stay null.
        SessionManager sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;

            HashMap<String, String> user = sessionManager.getUserDetails();
            username = user.get("username");
            userGender = user.get("usergender");
            token = user.get("token");
            companyId = user.get("companyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoId = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            userPhoto = user.get("userphoto");
        }

        // FRAGMENT_FROM names the screen the back button rebuilds; the log line below prints the
        // bundle even when it is null.
        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
        }

        Log.d("InformationFragment", "bundle: " + bundle);
    }

    /**
     * Builds both version lines from the platform's Build constants and this app's own
     * PackageInfo.
     */
    public void showVersionInfo() {
        String appVersionName = null;
        String androidVersionName = String.valueOf(Build.VERSION.RELEASE);
        int androidApiVersionCode = Build.VERSION.SDK_INT;

        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersionName = info.versionName;
            int appVersionCode = info.versionCode;

            // For example, versionName "1.2" and versionCode 5 give "<label>: v1.2 ( Build 5 )".
            textApplicationVersion.setText(getResources().getString(R.string.txt_application_version) + ": v" + appVersionName + " ( Build " + appVersionCode + " )");
        } catch (PackageManager.NameNotFoundException e) {
            // On this path the application version text keeps its layout value, and the Android
            // version line below is still set.
            e.printStackTrace();
        }

        // For example, release "9" on API level 28 gives "<label>: 9 (28)".
        textAndroidVersion.setText(getResources().getString(R.string.txt_android_version) + ": " + androidVersionName + " (" + androidApiVersionCode + ")");
    }

    public void setClickListeners() {

        // The user guide, terms, FAQ and about rows all hide this fragment and add the new one on
        // top, so this view and its state stay alive underneath. Back pops the
        // "InformationFragment" entry, which reverses both steps and shows this screen unchanged.
        linearUserGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new UserGuideListingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InformationFragment");
                fragment.setArguments(bundle);

                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(InformationFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("InformationFragment");
                fragmentTransaction.commit();
            }
        });

        linearTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TermsOfUseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InformationFragment");
                fragment.setArguments(bundle);

                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(InformationFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("InformationFragment");
                fragmentTransaction.commit();
            }
        });

        linearFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new HelpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InformationFragment");
                fragment.setArguments(bundle);

                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(InformationFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("InformationFragment");
                fragmentTransaction.commit();
            }
        });

        linearContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto: URI limits the matching apps to email clients;
                // the recipient and subject travel as extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));// only email
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Enquiries regarding Example App");

                // Verify that the intent will resolve to an activity
                if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        linearWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both web rows go through openWebview, so the page replaces this screen until
                // Back pops it.
                openWebview("https://www.app.example", getResources().getString(R.string.txt_website));
            }
        });

        linearSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebview("https://www.cloud.example/security", getResources().getString(R.string.txt_security));
            }
        });

        linearFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        linearRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        linearAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new AboutFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InformationFragment");
                fragment.setArguments(bundle);

                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(InformationFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("InformationFragment");
                fragmentTransaction.commit();
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks a fresh instance of the origin screen by comparing fragmentFrom
                // case-insensitively. Any other value, including the "" default, returns without
                // navigating.
                Fragment newFragment = null;
                if (fragmentFrom.equalsIgnoreCase("ProfileFragment")) {
                    newFragment = new ProfileFragment();
                } else if (fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")) {
                    newFragment = new MoreUserMenuFragment();
                } else if (fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    newFragment = new ResidenceHomeBottomMenuFragment();
                } else {
                    return;
                }

                // This replace is not added to the back stack, so Back cannot undo it and return
                // to this screen.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, newFragment);
                fragmentTransaction.commit();
            }
        });
    }
}
