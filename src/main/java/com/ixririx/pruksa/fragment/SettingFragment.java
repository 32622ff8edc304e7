/*
 * Builds a settings screen that shows the app and OS versions, lets the user pick a display
 * language and a card reader, and opens help, terms, about, user guide, OCR settings and web pages
 * in the shared frame container. onCreate copies the login session into fields first. onCreateView
 * then uses the user type from those fields to decide which rows are visible before it wires the
 * listeners. Choosing a language rewrites the resource locale and stores the new code in app
 * preferences. For a logged-in user it then sends the code to the server through an AsyncTask,
 * which rebuilds the session and restarts the role's home activity; a user who is not logged in
 * goes straight to the visitor home activity. The reader choice is saved as a 1-based number in a
 * separate preferences file and turned back into a label each time the view is built.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Security.OCRSettingsFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;
import java.util.Locale;

/**
 * Fields are filled in two phases: session values in onCreate, then views and preference handles
 * in onCreateView. Any method that reads userType, token or the views must run after those
 * callbacks.
 */
public class SettingFragment extends Fragment {

    /**
     * One RequestParams instance lives as long as the fragment. Each updtLanguage run puts the
     * same four keys again, so it replaces the earlier values rather than adding to them.
     */
    RequestParams requestParams = new RequestParams();
    private TextView androidVersionText;
    private TextView appVersionText;
    private LinearLayout aboutLayout;
    /**
     * Written by updtLanguage on its background thread and holds the last server reply; success is
     * parsed from that reply's "success" entry.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Holds whichever dialog was shown last, language or card reader. Both click listeners dismiss
     * this field, so only the most recently shown dialog is closed by them.
     */
    private AlertDialog dialog;
    /**
     * Label of the chosen reader. It stays empty until a reader button is clicked while this
     * fragment is shown.
     */
    private String selectedReader = "";
    private LinearLayout readerLayout;
    private LinearLayout languageChild;
    private LinearLayout readerChild;
    private LinearLayout ocrSettingsLayout;
    private LinearLayout contactUsWebsiteWrapper;
    private Switch notificationSwitch;
    /**
     * Empty until onCreate finds a logged-in session. An anonymous user therefore gets none of the
     * role-specific rows in onCreateView and is sent to the web guide by the user guide listener.
     */
    private String userType = "";
    private String companyId;
    private String condoId;
    private String companyName;
    private String companyType;
    private String companyPropertyType;
    private String userId;
    private String token;
    private String cloudCompanyId;
    private String username;
    private String userGender;
    private String userIdLicense;
    private SharedPreferences settingPrefs;
    private SharedPreferences.Editor settingPrefsEditor;
    private ImageButton toolbarBackButton;
    private LinearLayout termsLayout;
    private String companyLogo;
    private Locale locale;
    private String languageCode;
    private View divider;

    private LinearLayout helpLayout;

    private LinearLayout contactUsLayout;
    /**
     * Set true only in onCreate when the session reports a login. changeLocale uses it to choose
     * between the server update and the visitor home restart.
     */
    Boolean loggedIn = false;

    private LinearLayout websiteLayout;
    private LinearLayout securityLayout;
    /**
     * App-wide preference file that holds the language code. It is opened in onCreateView and is
     * separate from settingPrefs, which holds the reader choice.
     */
    private SharedPreferences appPrefs;

    //  Language
    private TextView languageText;
    private LinearLayout userGuideLayout;
    /**
     * savedLanguageCode is read back from preferences inside changeLocale. selectedLanguageCode is
     * set by the language buttons just before changeLocale reads it.
     */
    private String savedLanguageCode;
    private String previousLanguageCode;
    private String selectedLanguageCode;

    private String[] readerNames = null;
    private String userPhoto;
    private String userAccountsInfo = "";
    private String userAccountCount;
    private String unitNo = "";
    private String unitId = "";
    private String profileId;
    /**
     * Reader number 1, 2 or 3 in button order. loadSavedReader turns it back into an array index
     * by subtracting one.
     */
    private int readerType;

    //  Card Reader
    private TextView cardReaderText;
    private ImageView cardReaderImage;
    private TextView toolbarTitle;

    /**
     * Each button sets two codes: the upper-case app code that is stored and sent to the server,
     * and the lower-case tag used to build the Locale. selectedLanguageCode must be assigned
     * before changeLocale runs, because changeLocale compares and saves that field. The dialog is
     * dismissed first, before changeLocale may start another activity.
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            switch (v.getId()) {
                // For example, tapping English sets "EN" and builds Locale("en").
                // updateLanguageText later looks up the label shown on the row from "EN".
                case R.id.btn_english:
                    selectedLanguageCode = "EN";
                    changeLocale("en");
                    break;
                case R.id.btn_chinese_simplified:
                    selectedLanguageCode = "SC";
                    changeLocale("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    selectedLanguageCode = "TC";
                    changeLocale("za");
                    break;
                case R.id.btn_nepali:
                    selectedLanguageCode = "NE";
                    changeLocale("ne");
                    break;
                case R.id.btn_melayu:
                    selectedLanguageCode = "MY";
                    changeLocale("ms");
                    break;
                case R.id.btn_indonesia:
                    selectedLanguageCode = "IN";
                    changeLocale("in");
                    break;
                case R.id.btn_arabic:
                    selectedLanguageCode = "AR";
                    changeLocale("ar");
                    break;
                case R.id.btn_hindi:
                    selectedLanguageCode = "HI";
                    changeLocale("hi");
                    break;
                case R.id.btn_spanish:
                    selectedLanguageCode = "SP";
                    changeLocale("es");
                    break;
                case R.id.btn_turkish:
                    selectedLanguageCode = "TK";
                    changeLocale("tr");
                    break;
                case R.id.btn_thai:
                    selectedLanguageCode = "TH";
                    changeLocale("th");
                    break;
                case R.id.btn_vietnamese:
                    selectedLanguageCode = "VI";
                    changeLocale("vi");
                    break;
            }
        }
    };

    /**
     * Maps the tapped button to a display label and a reader number (1, 2 or 3). It then saves the
     * number under "readerType", together with the "saveReader" flag, in SettingPrefs and shows
     * the label on the row.
     */
    private View.OnClickListener cardReaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            switch (v.getId()) {
                case R.id.btn_acs_mobile:
                    selectedReader = "ACS Mobile Card Reader";
                    readerType = 1;
                    break;
                case R.id.btn_feitian_ir:
                    selectedReader = "FeiTian IR301-U";
                    readerType = 2;
                    break;
                case R.id.btn_feitian_br:
                    selectedReader = "FeiTian BR301-U";
                    readerType = 3;
                    break;
            }

            if(!selectedReader.equalsIgnoreCase("Select Reader") || selectedReader.equalsIgnoreCase("")) {
                settingPrefsEditor.remove("saveReader");
                settingPrefsEditor.putBoolean("saveReader", true);
                settingPrefsEditor.putInt("readerType", readerType);
                // commit writes synchronously, so the choice is stored before the label changes.
                // The next loadSavedReader reads readerType and shows the matching name.
                settingPrefsEditor.commit();
            }
            cardReaderText.setText(selectedReader);
        }
    };

    /**
     * Inflates the language option layout into an AlertDialog and wires all twelve language
     * buttons to languageClickListener. The builder marks the dialog cancelable, and Cancel
     * dismisses it without changing anything.
     */
    private void showLanguageDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_language_option, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        Button btnEnglish = (Button) view.findViewById(R.id.btn_english);
        Button btnChineseSimple = (Button) view.findViewById(R.id.btn_chinese_simplified);
        Button btnChineseTraditional = (Button) view.findViewById(R.id.btn_chinese_traditional);
        Button btnNepali = (Button) view.findViewById(R.id.btn_nepali);
        Button btnMelayu = (Button) view.findViewById(R.id.btn_melayu);
        Button btnIndonesia = (Button) view.findViewById(R.id.btn_indonesia);
        Button btnArabic = (Button) view.findViewById(R.id.btn_arabic);
        Button btnHindi = (Button) view.findViewById(R.id.btn_hindi);
        Button btnSpanish = (Button) view.findViewById(R.id.btn_spanish);
        Button btnTurkish = (Button) view.findViewById(R.id.btn_turkish);
        Button btnThai = (Button) view.findViewById(R.id.btn_thai);
        Button btnVietnamese = (Button) view.findViewById(R.id.btn_vietnamese);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);

        // On API 21 and later the root and the Cancel button get the rounded dialog drawables. On
        // older versions the layout keeps its own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        // Create dialog
        dialog = builder.create();
        // The window background is made transparent, so only the layout's own background is drawn
        // behind the buttons.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
        // Every language button shares one listener, which tells the buttons apart by view id.
        btnEnglish.setOnClickListener(languageClickListener);
        btnChineseSimple.setOnClickListener(languageClickListener);
        btnChineseTraditional.setOnClickListener(languageClickListener);
        btnNepali.setOnClickListener(languageClickListener);
        btnMelayu.setOnClickListener(languageClickListener);
        btnIndonesia.setOnClickListener(languageClickListener);
        btnArabic.setOnClickListener(languageClickListener);
        btnHindi.setOnClickListener(languageClickListener);
        btnSpanish.setOnClickListener(languageClickListener);
        btnTurkish.setOnClickListener(languageClickListener);
        btnThai.setOnClickListener(languageClickListener);
        btnVietnamese.setOnClickListener(languageClickListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Follows the same pattern as showLanguageDialog, with three reader buttons. The builder makes
     * the dialog non-cancelable, but setCanceledOnTouchOutside(true) after show also makes it
     * cancelable again. An outside tap then closes the dialog without a choice, and nothing is
     * saved.
     */
    private void showCardReaderDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_cardreader_option, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Button btnACSMobileReader = (Button) view.findViewById(R.id.btn_acs_mobile);
        Button btnFeitianIRReader = (Button) view.findViewById(R.id.btn_feitian_ir);
        Button btnFeitianBRReader = (Button) view.findViewById(R.id.btn_feitian_br);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        // Create dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        btnACSMobileReader.setOnClickListener(cardReaderClickListener);
        btnFeitianIRReader.setOnClickListener(cardReaderClickListener);
        btnFeitianBRReader.setOnClickListener(cardReaderClickListener);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the stored upper-case code and shows its label; the comparisons ignore case. An empty
     * or unknown code, as on first run before any choice, falls through to the last branch and
     * shows the Thai label.
     */
    private void updateLanguageText() {
        //  Get the language code from shared preference
        languageCode = appPrefs.getString("languageCode", "");
        String languageTxt;
        if (languageCode.equalsIgnoreCase("AR")) {
            languageTxt = getResources().getString(R.string.txt_arabic);
        } else if (languageCode.equalsIgnoreCase("SC")) {
            languageTxt = getResources().getString(R.string.txt_chinese_simplified);
        } else if (languageCode.equalsIgnoreCase("TC")) {
            languageTxt = getResources().getString(R.string.txt_chinese_traditional);
        } else if (languageCode.equalsIgnoreCase("EN")) {
            languageTxt = getResources().getString(R.string.txt_english);
        } else if (languageCode.equalsIgnoreCase("HI")) {
            languageTxt = getResources().getString(R.string.txt_hindi);
        } else if (languageCode.equalsIgnoreCase("IN")) {
            languageTxt = getResources().getString(R.string.txt_bahasa_indonesia);
        } else if (languageCode.equalsIgnoreCase("MY")) {
            languageTxt = getResources().getString(R.string.txt_bahasa_melayu);
        } else if (languageCode.equalsIgnoreCase("NE")) {
            languageTxt = getResources().getString(R.string.txt_nepali);
        } else if (languageCode.equalsIgnoreCase("SP")) {
            languageTxt = getResources().getString(R.string.txt_spanish);
        } else if (languageCode.equalsIgnoreCase("TH")) {
            languageTxt = getResources().getString(R.string.txt_thai);
        } else if (languageCode.equalsIgnoreCase("TK")) {
            languageTxt = getResources().getString(R.string.txt_turkish);
        } else if (languageCode.equalsIgnoreCase("VI")) {
            languageTxt = getResources().getString(R.string.txt_vietnamese);
        } else {
            languageTxt = getResources().getString(R.string.txt_thai);
        }
        languageText.setText(languageTxt);
    }

    /**
     * Hides the soft keyboard, shows the action bar, and sets the toolbar title and back button
     * from views owned by the host activity. It then looks up this fragment's rows and calls
     * showAppVersion, loadSavedReader, updateLanguageText and setupClickListeners.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setting, container, false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // These toolbar views are looked up in the activity layout, not in this fragment's view,
        // so the host activity must contain toolbar_title, toolbar_icon and toolbar_back_btn.
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_settings));

        toolbarBackButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarBackButton.setVisibility(View.GONE);


        // f and fm are read here only for the debug log. fm is then captured by the back button
        // listener, which checks the live back stack count on each tap.
        final Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        Log.d("SettingFragment", "Count fragment: " + fm.getBackStackEntryCount() + " frag " + f);

        final ImageButton back_btn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        back_btn.setVisibility(View.VISIBLE);

        fm.getBackStackEntryCount();
        // With an empty back stack, the back button hides this fragment and adds a
        // MoreUserMenuFragment over it without recording that on the back stack. Otherwise it pops
        // the last entry and hides the action bar.
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fm.getBackStackEntryCount() == 0) {
                    MoreUserMenuFragment fragment = new MoreUserMenuFragment();
                    final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.hide(SettingFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
            }
        });


        // Must be opened before updateLanguageText and before any language choice, because both
        // read it.
        appPrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        notificationSwitch = (Switch) view.findViewById(R.id.SwitchNotification);
        cardReaderImage = (ImageView) view.findViewById(R.id.img_card_reader);
        languageChild = (LinearLayout) view.findViewById(R.id.ll_language_child);
        ocrSettingsLayout = (LinearLayout) view.findViewById(R.id.linear_ocr_settings);
        userGuideLayout = (LinearLayout) view.findViewById(R.id.linear_user_guide);
        termsLayout = (LinearLayout) view.findViewById(R.id.linear_terms_of_use);
        readerLayout = (LinearLayout) view.findViewById(R.id.linear_reader);
        androidVersionText = (TextView) view.findViewById(R.id.tv_android_version);
        appVersionText = (TextView) view.findViewById(R.id.tv_application_version);
        contactUsLayout = (LinearLayout) view.findViewById(R.id.linear_contact_us);
        websiteLayout = (LinearLayout) view.findViewById(R.id.linear_website);
        securityLayout = (LinearLayout) view.findViewById(R.id.linear_security);
        helpLayout = (LinearLayout) view.findViewById(R.id.linear_help);
        aboutLayout = (LinearLayout) view.findViewById(R.id.linear_about);
        divider = view.findViewById(R.id.viewLine);
        cardReaderText = (TextView) view.findViewById(R.id.tv_card_reader);
        readerChild = (LinearLayout) view.findViewById(R.id.ll_reader_child);
        languageText = (TextView) view.findViewById(R.id.tv_language_text);
        contactUsWebsiteWrapper = (LinearLayout) view.findViewById(R.id.contact_us_website_wrapper);

        // Rows start with the visibility set by the layout, and these checks only change the
        // listed rows for the listed roles; no check undoes another. Both security guard types get
        // the reader and OCR rows and lose the contact and website wrapper. SECGUARDHS also passes
        // the later checks, so it shows the terms row as well.
        if (userType.equals("SECGUARD") || userType.equals("SECGUARDHS")) {
            readerLayout.setVisibility(View.VISIBLE);
            ocrSettingsLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            contactUsWebsiteWrapper.setVisibility(View.GONE);
        }
        if (userType.equals("COMMITTEE") || userType.equals("OWNER") || userType.equals("STAFF") || userType.equals("SECGUARDHS")
                || userType.equals("RESIDENTOWNER") || userType.equals("RESIDENT")) {
            divider.setVisibility(View.VISIBLE);
        }
        if (userType.equals("COMMITTEE") || userType.equals("OWNER") || userType.equals("STAFF") || userType.equals("SECGUARDHS")
                || userType.equals("RESIDENTOWNER") || userType.equals("RESIDENT")){
            termsLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }


        // Order matters here. loadSavedReader creates settingPrefsEditor, which
        // cardReaderClickListener writes through, and updateLanguageText needs appPrefs, opened
        // above.
        showAppVersion();
        loadSavedReader();
        updateLanguageText();
        setupClickListeners();

        return view;
    }

    /**
     * Replaces the current fragment in frame_container with a WebviewFragment that gets url and
     * title as arguments. Because the transaction is added to the back stack, popping it restores
     * this settings screen.
     */
    public void openWebPage(String url, String title) {
        Fragment webviewFragment = new WebviewFragment();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        webviewFragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.frame_container, webviewFragment);
        fragmentTransaction.addToBackStack("SettingFragment");
        fragmentTransaction.commit();
    }

    /**
     * Applies the chosen locale to the app's Resources and passes the new configuration to this
     * fragment's onConfigurationChanged. It then compares the stored code with
     * selectedLanguageCode; only a different code is saved and triggers anything further. A
     * logged-in user gets the server update, which navigates once it finishes. Any other user is
     * sent to the visitor home activity at once.
     */
    public void changeLocale(String languageCode) {
        //  Change the locale of application
        locale = new Locale(languageCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        onConfigurationChanged(conf);

        previousLanguageCode = selectedLanguageCode;
        // The default is lower-case "th", while the buttons produce upper-case codes and equals is
        // case-sensitive. With nothing stored yet, even choosing Thai ("TH") counts as a change
        // and is saved.
        savedLanguageCode = appPrefs.getString("languageCode", "th");
        if (!savedLanguageCode.equals(selectedLanguageCode)) {
            // commit writes synchronously, so the new code is already stored when the next
            // activity starts or the task runs.
            appPrefs.edit().putString("languageCode", selectedLanguageCode).commit();

            if (loggedIn) {
                new updtLanguage("updtLanguage", token, userId, selectedLanguageCode).execute();
            } else {
                  // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of
                  // the visitor home activity. The caller extra names this fragment, and
                  // overridePendingTransition(0, 0) turns off the transition animation.
                  Intent refresh = new Intent(getActivity(), IAmVisitorHomeActivityBM.class);
                  refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  Bundle bundle = new Bundle();
                  bundle.putString("caller", "SettingFragment");
                  refresh.putExtras(bundle);
                  startActivity(refresh);
                  getActivity().overridePendingTransition(0, 0);
            }
            // Runs right after the task is started, not after it finishes. The label therefore
            // updates from the newly saved code before the server replies.
            updateLanguageText();
        }
    }

    /**
     * Reads the login session before the view is created. If no one is logged in, every user field
     * keeps its initial value: userType, unitNo, unitId and userAccountsInfo stay empty strings,
     * and token, userId and companyType stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity());
        if (session.isLoggedIn()) {
            loggedIn = true;
            HashMap<String, String> user = session.getUserDetails();
            username = user.get("username");
            userGender = user.get("usergender");
            userIdLicense = user.get("userIdLicense");
            token = user.get("token");
            companyId = user.get("companyid");
            cloudCompanyId = user.get("cloudcompanyid");
            companyName = user.get("companyname");
            userType = user.get("usertype");
            companyLogo = user.get("companylogo");
            condoId = user.get("condoid");
            userId = user.get("userid");
            companyType = user.get("companytype");
            companyPropertyType = user.get("companypropertytype");
            userPhoto = user.get("userphoto");
            userAccountsInfo = user.get("useraccountsinfo");
            userAccountCount = user.get("useraccountcount");
            unitNo = user.get("unitno");
            unitId = user.get("unitid");
            profileId = user.get("profileid");
        }
    }

    /**
     * Shows the app version as, for example, "v1.2 ( Build 12 )" for versionName 1.2 and
     * versionCode 12. The OS line shows the release plus the API level, such as "9 (28)". If the
     * package lookup throws NameNotFoundException, the app version text keeps its layout value and
     * the OS line is still written.
     */
    public void showAppVersion() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            appVersionText.setText("v" + version + " ( Build " + versionCode + " )");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidVersion = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        androidVersionText.setText(androidVersion + " (" + sdkVersion + ")");
    }

    /**
     * Maps userType to a number, then maps the number to a home activity and restarts it with
     * CLEAR_TOP and no animation. The two security types go to the security home, RESIDENT and
     * RESIDENTOWNER go to the residence home, COMMITTEE, OWNER and STAFF go to the committee home,
     * and VISITOR goes to the visitor member home.
     */
    public void navigateToHome() {
        Log.d("SettingFragment", userType);
        int i;
        switch (userType) {
            case "VISITOR":
                i = 7;
                break;
            case "RESIDENT":
                i = 2;
                break;
            case "OWNER":
                i = 5;
                break;
            case "STAFF":
                i = 6;
                break;
            case "RESIDENTOWNER":
                i = 3;
                break;
            case "COMMITTEE":
                i = 4;
                break;
            case "SECGUARD":
                i = 0;
                break;
            case "SECGUARDHS":
                i = 1;
                break;
            default:
                i = -1;
                break;
        }

        Intent refresh = null;
        // An unknown user type gets -1 and leaves refresh null. The committee group also leaves
        // refresh null when companyType equals "PARTNER" ignoring case. In both cases no activity
        // is started and the user stays on this screen.
        switch (i) {
            case 0:
            case 1:
                refresh = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case 2:
            case 3:
                refresh = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case 4:
            case 5:
            case 6:
                if (companyType.equalsIgnoreCase("PARTNER")) {
                    refresh = null;
                } else {
                    refresh = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;
            case 7:
                refresh = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        if (refresh != null) {
            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("caller", "SettingFragment");
            refresh.putExtras(bundle);
            startActivity(refresh);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Wires each row to its target. Help, terms, about, OCR settings and the user guide listing
     * are shown with hide plus add and recorded on the back stack under "SettingFragment", so this
     * fragment keeps its view and reappears when the entry is popped. The web rows go through
     * openWebPage, which uses replace instead.
     */
    public void setupClickListeners() {
        languageChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });

        ocrSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment ocrSettingsFragment = new OCRSettingsFragment();
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(SettingFragment.this);
                transaction.add(R.id.frame_container, ocrSettingsFragment);
                transaction.addToBackStack("SettingFragment");
                transaction.commit();
            }
        });


        userGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty userType means onCreate found no login. Such users and visitors get the
                // web guide; everyone else gets the in-app listing, with FRAGMENT_FROM set to this
                // fragment's name.
                if (userType.isEmpty() || userType.equalsIgnoreCase("VISITOR")) {
                    openWebPage("https://www.company.example/visitor_account_guide", getString(R.string.txt_user_guide));
                } else {
                    Fragment userGuideFragment = new UserGuideListingFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "SettingFragment");
                    userGuideFragment.setArguments(bundle);
                    final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.hide(SettingFragment.this);
                    transaction.add(R.id.frame_container, userGuideFragment);
                    transaction.addToBackStack("SettingFragment");
                    transaction.commit();
                }
            }
        });

        readerChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardReaderDialog();
            }
        });

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment termsFragment = new TermsOfUseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                termsFragment.setArguments(bundle);
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(SettingFragment.this);
                transaction.add(R.id.frame_container, termsFragment);
                transaction.addToBackStack("SettingFragment");
                transaction.commit();
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment helpFragment = new HelpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                helpFragment.setArguments(bundle);
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(SettingFragment.this);
                transaction.add(R.id.frame_container, helpFragment);
                transaction.addToBackStack("SettingFragment");
                transaction.commit();
            }
        });

        contactUsLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Builds a mailto intent with a fixed recipient and subject. resolveActivity
                // returns null when no installed app handles it, and the click then does nothing
                // instead of throwing ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Enquiries regarding Sample Estate");
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("https://www.company.example", getResources().getString(R.string.txt_website));
            }
        });

        securityLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openWebPage("https://www.cloud.example/security", getResources().getString(R.string.txt_security));
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment aboutFragment = new AboutFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SettingFragment");
                aboutFragment.setArguments(bundle);

                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(SettingFragment.this);
                transaction.add(R.id.frame_container, aboutFragment);
                transaction.addToBackStack("SettingFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Runs in three steps. onPreExecute shows a progress dialog. doInBackground sends the language
     * change through WebService. onPostExecute dismisses the dialog, rebuilds the session and
     * restarts the home activity. The task writes the fragment's requestParams, response and
     * success fields, reads the fragment's session fields, and calls getActivity() in both UI
     * steps.
     */
    public class updtLanguage extends AsyncTask<String, Context, Void> {
        private final String action;
        private final String token;
        private final String userId;
        private final String languageCode;
        WebService webService = new WebService();

        public updtLanguage(String action, String token, String userId, String languageCode) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.languageCode = languageCode;
        }

        /**
         * Runs on the main thread before doInBackground. The progress dialog stays up until
         * onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(String... params) {
            // The four keys carry the action name, the session token, the user id and the new
            // upper-case language code.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sLanguage", languageCode);

            // sendRequest returns the reply map directly. Because this runs on the task's
            // background thread, the request does not block the main thread.
            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean ignores case, so "TRUE" and "true" both give true, and any
            // other text gives false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;

        }

        /**
         * Clears the session and immediately saves it again from the fields read in onCreate, so
         * the stored login is rebuilt with the same values. navigateToHome then restarts the
         * role's home activity, and prepareNavigation gets the same userType.
         */
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            SessionManager session = new SessionManager(getActivity());
            session.clearSession();
            session.saveFullLoginSession(SettingFragment.this.token, SettingFragment.this.userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType, username, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto, userAccountsInfo, userAccountCount, unitNo, unitId, profileId);

            navigateToHome();
            CommonUtilities.prepareNavigation(getActivity(), userType);
        }
    }

    /**
     * Opens SettingPrefs and keeps its editor in settingPrefsEditor for cardReaderClickListener to
     * use. When saveReader is true, the stored 1-based readerType is shifted to an array index:
     * readerType 3 gives index 2, the third name. That matches the label the click listener set
     * for that number.
     */
    public void loadSavedReader() {
        String[] names = new String[] { "ACS Mobile Card Reader", "FeiTian IR301-U", "FeiTian BR301-U" };
        settingPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
        settingPrefsEditor = settingPrefs.edit();
        Boolean saved = settingPrefs.getBoolean("saveReader", false);
        if(saved) {
            int readerPos = settingPrefs.getInt("readerType", 0) - 1;
            cardReaderText.setText(names[readerPos]);
        }
    }

}
