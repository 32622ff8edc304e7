/*
 * Builds the account "More" screen. At the top is a header with the user's name, photo and an
 * account-switch icon; below it is one titled grid of icon items for each menu section, and the
 * sections depend on the user type. onCreate copies the login session into fields, then greys
 * icons or disables items using the module-setting, role and availability maps kept in
 * CommonUtilities. onCreateView binds the header, rebuilds the shared section lists in
 * CommonUtilities, and inflates one grid per section from them. A tapped item goes to
 * openMenuItem, which repeats the module and role checks and then pushes a fragment over this one
 * on the back stack, shows a dialog, or starts an activity. Choosing a language saves the code,
 * sends it to the server in a background task, rebuilds the session and restarts the user's home
 * activity.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentEmergencyHistoryFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentSecurityInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.activity.PanicButtonTestActivity;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingFragment;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.Admin.UnitBlockStreetListFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.NotificationForVisitorFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.TabMyVisitsInfoFragmentForVisitor;
import com.ixririx.pruksa.fragment.MyAccount.UserProfileFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.Residence.AccountStatementListingFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.pruksa.fragment.Residence.InformationFragment;
import com.ixririx.pruksa.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.pruksa.fragment.Residence.ProfileFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.SecurityUserProfileNewFragment;
import com.ixririx.pruksa.fragment.Security.SecurityViewSecurityCompanyInfoTabFragment;
import com.ixririx.pruksa.fragment.Security.SecurityViewSecurityGuardsFragment;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.merchant.ExploreFragment;
import com.ixririx.pruksa.merchant.FavouriteFragment;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Menu screens opened from here are added on top while this fragment is only hidden, not removed.
 * Its fields, header and section grids therefore survive while the pushed screen is on the back
 * stack, and they reappear as they were when Back pops that screen.
 */
public class MoreUserMenuFragment extends Fragment
{
    Fragment childFragment = null;

    // Java helpers
    RequestParams requestParams = new RequestParams();
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    /**
     * Filled on the background thread by updtLanguage with the server's reply to the language
     * update. The "success" entry of this map is parsed into requestSucceeded in the same step.
     */
    HashMap<String, Object> responseMap;
    /**
     * addMenuSection replaces both of these for every section. After the build they refer only to
     * the last section's grid; each RecyclerView keeps its own manager and adapter regardless.
     */
    private GridLayoutManager layoutManager;
    private RecyclerView.Adapter submenuAdapter;
    Boolean requestSucceeded;

    // GUI declaration
    private RelativeLayout profileLayout;
    /**
     * The photo and the title on the next line both open the user's own profile screen, through
     * the listeners wired in setClickListeners.
     */
    private CircleImageView profileImage;
    private TextView profileTitle;
    /**
     * Shown only when the session reports more than one account. Tapping it opens the profile
     * chooser activity.
     */
    private ImageView switchImage;
    /**
     * Receives one inflated section view per menu header, appended in header order by
     * addMenuSection.
     */
    private LinearLayout menuContainer;

    // Android helper
    private SharedPreferences appPreferences;

    // Variable declaration
    private String companyId = "";
    /**
     * Fields from here down that have no initializer stay null until onCreate finds a logged-in
     * session. The ones initialised to "" keep the empty string in that case, and bindViews can
     * then call equalsIgnoreCase on userType without a null value.
     */
    private String cloudCompanyId;
    private String companyName;
    private String companyLogo;
    private String companyType;
    private String companyPropertyType;
    private String userId = "";
    private String token = "";
    private String userType = "";
    private String userPhoto = "";
    private String userName = "";
    private String userGender = "";
    private String userIdLicense = "";
    private String condoId;
    /**
     * Defaults used when the session lacks either account key, because onCreate copies the stored
     * values only when both keys are present. With these defaults bindViews parses "0" and hides
     * the switch icon.
     */
    private String accountCount = "0", accountsInfo = "1";
    private String unitNo = "";
    private String unitId = "";
    private String profileId;
    /**
     * Decides what changeLanguage does after it saves a new code. True sends the code to the
     * server through updtLanguage, which then restarts the user's home; false restarts the visitor
     * home activity directly.
     */
    private Boolean loggedIn = false;
    /**
     * Read from the FRAGMENT_FROM argument in onCreate. The value EditProfileFragment, in any
     * letter case, makes onCreateView push the user's profile screen at once through
     * openEditProfile.
     */
    private String fragmentFrom = "";

    /**
     * Passed as the badge value of the guards' Announcements item. Only its initial value of 0 is
     * set in this class.
     */
    private int badgeCount = 0;
    /**
     * Header photo. It lives on the fragment, so a later onCreateView starts from the last loaded
     * or default bitmap rather than from null.
     */
    private Bitmap profileBitmap = null;
    /**
     * Shared loader singleton. It is used below through loadImage with per-call options and a
     * listener, not bound to a view.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    // Submenu icon
    private int profileIcon = R.drawable.icn_more_profile;
    private int manageUnitIcon = R.drawable.icn_more_manageunit;
    private int committeeIcon = R.drawable.icn_more_committee;
    private int securityIcon = R.drawable.icn_more_security;
    private int checkInVisitorIcon = R.drawable.icn_more_check_in_visitor;
    private int blacklistedIcon = R.drawable.icn_more_blacklisted;
    private int visitorIcon = R.drawable.icn_more_visitor;
    private int facilityBookingIcon = R.drawable.icn_more_booking;
    private int eventIcon = R.drawable.icn_more_event;
    private int epollingIcon = R.drawable.icn_more_epolling;
    private int liveViewIcon = R.drawable.icn_more_liveview;
    private int reportIcon = R.drawable.icn_more_report;
    private int emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng;
    private int announcementIcon = R.drawable.icn_more_announcement;
    private int eDocumentIcon = R.drawable.icn_more_edocument;
    private int contactIcon = R.drawable.icn_more_contact;
    private int bleLiftIcon = R.drawable.icn_more_ble_lift;
    private int doorAccessIcon = R.drawable.icn_more_door_access;
    private int historyIcon = R.drawable.icn_more_history;
    private int bookingShortcutIcon = R.drawable.icn_more_booking;
    private int facilitiesIcon = R.drawable.icn_more_facilities;
    private int eBillingIcon = R.drawable.icn_more_ebilling;
    private int accountStatementIcon = R.drawable.icn_more_account_statement;
    private int keyCollectionIcon = R.drawable.icn_more_kc;
    private int defectReportIcon = R.drawable.icn_more_defect_report;
    private int communityFormIcon = R.drawable.icn_more_community_form;
    /**
     * updateMenuIcons clears keyCollectionEnabled and defectReportEnabled only when the module
     * itself is disabled, and buildDrawerMenus then leaves those items out. It clears the two
     * neighbour flags only when the role lacks permission. buildDrawerMenus reads neither
     * neighbour flag, so in that case the icon greys but the item stays.
     */
    private boolean keyCollectionEnabled = true;
    private boolean defectReportEnabled = true;
    private boolean neighbourKeyCollectionEnabled = true;
    private boolean neighbourDefectReportEnabled = true;
    private boolean communityFormsEnabled = true;

    // Language selection
    private AlertDialog languageDialog;
    /**
     * selectedLanguageCode holds the short code that is saved to preferences and sent to the
     * server; languageOptionListener sets it before calling changeLanguage. savedLanguageCode is
     * the stored value it is compared with. currentLanguageCode is read back from preferences
     * after the change.
     */
    private String selectedLanguageCode, currentLanguageCode, savedLanguageCode, newLanguageCode;
    /**
     * The last Locale built and applied by changeLanguage.
     */
    private Locale locale;

    /**
     * Returns the freshly inflated menu view even when openEditProfile has already queued a
     * profile screen. That transaction only hides this fragment, so this view must still exist for
     * Back to reveal it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The steps below depend on values loaded in onCreate(). openEditProfile reads fragmentFrom and
        // userType, bindViews reads the session fields, and buildDrawerMenus reads the icon fields
        // and flags.
        View view = inflater.inflate(R.layout.fragment_more_user_menu, container, false);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Toolbar settings
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Private preferences file that holds the saved languageCode. changeLanguage reads and
        // writes it, so it is opened here, before the user can reach the language dialog.
        appPreferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        // Runs before the header and sections are built. The profile screen it may push covers
        // this view, but the menu below is still built, so it is complete when Back reveals it.
        openEditProfile();

        // bindViews has to run before setClickListeners, because that method attaches listeners to
        // the view fields looked up here.
        bindViews(view);
        setClickListeners();
        // Receives the session userType. The builder matches it with a case-sensitive switch,
        // unlike the case-insensitive tests in bindViews.
        buildDrawerMenus(userType);

        return view;
    }

    /**
     * Looks up the header and container views, then fills the header from the session fields: the
     * name text, a photo, and the account-switch icon. The photo is either loaded from the stored
     * address or chosen from default art by user type and gender. The profile row is made visible
     * only for a non-empty userType; with "" it keeps whatever visibility the layout gives it.
     */
    public void bindViews(View view)
    {
        menuContainer = (LinearLayout) view.findViewById(R.id.ll_menu_parent);
        profileLayout = (RelativeLayout) view.findViewById(R.id.rl_profile);
        profileImage = (CircleImageView) view.findViewById(R.id.img_profile_photo);
        profileTitle = (TextView) view.findViewById(R.id.tv_profile_title);
        switchImage = (ImageView) view.findViewById(R.id.img_switch);

        if (!userType.equalsIgnoreCase("")) {
            profileLayout.setVisibility(View.VISIBLE);
        }

        // Show profile name
        profileTitle.setText(userName);

        // Show profile photo
        if (userPhoto != null) {
            // A remote load is tried only for a value that is neither the text "null" nor empty
            // and that contains ".jpg". A value naming a .png file, for example, goes straight to
            // the default art in the else branch.
            if (!userPhoto.equals("null") && !userPhoto.equals("") && userPhoto.contains(".jpg")) {
                DisplayImageOptions.Builder imgOptionBuilder = new DisplayImageOptions.Builder();
                // considerExifParams makes the loader apply the photo's EXIF orientation. Disk and
                // memory caching let later builds get the same photo without downloading it again.
                imgOptionBuilder.considerExifParams(true);
                imgOptionBuilder.cacheOnDisk(true);
                imgOptionBuilder.cacheInMemory(true);
                DisplayImageOptions imgOption = imgOptionBuilder.build();
                String imageUrl = userPhoto;

                // loadImage runs without a target view. The listener stores the bitmap in
                // profileBitmap and puts it in the header when it arrives; that can be after the
                // default art below has been set, in which case the loaded photo replaces it.
                imageLoader.loadImage(imageUrl, imgOption, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A failed or empty load passes no bitmap, so the default art stays in
                        // place.
                        if (loadedImage != null) {
                            profileBitmap = loadedImage;
                            profileImage.setImageBitmap(loadedImage);
                        }
                    }
                });

                // Uses the same defaults as the else branch while no bitmap is held; the loaded
                // photo replaces them when it arrives. Gender is compared ignoring case, so "f" picks the female art, and any
                // value other than M or F gets the male art. Both guard types share the security
                // logo.
                if (profileBitmap == null) {
                    if (userType.equalsIgnoreCase("VISITOR")) {
                        if (userGender.equalsIgnoreCase("M")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_visitor);
                        } else {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                        }
                    } else if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_security_logo);
                    } else {
                        if (userGender.equalsIgnoreCase("M")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                        } else if (userGender.equalsIgnoreCase("F")) {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_user);
                        } else {
                            profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                        }
                    }
                }
            } else {
                // This branch assigns default art unconditionally. A bitmap kept from an earlier
                // build is replaced whenever the photo field has no usable image name, unlike the
                // remote branch, which keeps a held bitmap.
                if (userType.equalsIgnoreCase("VISITOR")) {
                    if (userGender.equalsIgnoreCase("M")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                    } else if (userGender.equalsIgnoreCase("F")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_visitor);
                    } else {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_visitor);
                    }
                } else if (userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")) {
                    profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_security_logo);
                } else {
                    if (userGender.equalsIgnoreCase("M")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                    } else if (userGender.equalsIgnoreCase("F")) {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_female_user);
                    } else {
                        profileBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_photo_male_user);
                    }
                }
            }
        }
        // When userPhoto is null, neither branch above runs and this line shows whatever
        // profileBitmap already holds. On the first build that is null, which leaves the image
        // view empty.
        profileImage.setImageBitmap(profileBitmap);

        // accountCount must be a decimal integer string, or parseInt throws NumberFormatException.
        // For example "2" shows the switch icon, while "1" or the default "0" hides it.
        if (Integer.parseInt(accountCount) > 1) {
            switchImage.setVisibility(View.VISIBLE);
        } else {
            switchImage.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the two static collections in CommonUtilities. navDrawerSecondaryItems holds the
     * section headers in display order, and navDrawerSections maps each header title to its item
     * list. Each item carries the numeric id that openMenuItem switches on, so every id used here
     * needs a matching case there. The same title string serves as list entry and map key, which
     * is how addMenuSection finds a section's items.
     */
    public void buildDrawerMenus(String userType)
    {
        // Cleared first because both collections are static and shared. Without this, any later
        // build would append its sections after those left by an earlier user or view.
        CommonUtilities.navDrawerSecondaryItems.clear();
        CommonUtilities.navDrawerSections.clear();

        List<NavDrawerItemNew> myAccountItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> managementItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> visitorsItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> billingInfoItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> iMerchantsItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> eInfoItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> emergencyItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> neighbourhoodItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> settingsItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> ownerStaffAccountItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> securityItems = new ArrayList<NavDrawerItemNew>();
        List<NavDrawerItemNew> smartDeviceItems = new ArrayList<NavDrawerItemNew>();

        // Maps the exact userType strings to a local code; the numbering differs from the switches
        // in openEditProfile, openUserHome and the click listeners. userType must not be null,
        // since a String switch on null throws NullPointerException. Any other value, such as
        // "resident" in lower case, "SECGUARD" or "COMMITTEE", takes the default branch.
        int x = -1;
        switch (userType) {
            case "RESIDENT":
                x = 0;
                break;
            case "RESIDENTOWNER":
                x = 1;
                break;
            case "OWNER":
                x = 2;
                break;
            case "STAFF":
                x = 3;
                break;
            case "SECGUARDHS":
                x = 4;
                break;
            case "VISITOR":
                x = 5;
                break;
        }

        switch (x) {
            case 0: // Resident
            case 1: // Resident owner
                // The header order here is the on-screen order of the sections. Every title added
                // here needs a matching put into navDrawerSections below, or addMenuSection finds
                // no list for it.
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_my_account), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_management), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_smart_device), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_billing_info), 0));
                // Uppercased both here and in the matching put below, so the map key still
                // matches. The header shows in capitals in any case, because addMenuSection
                // uppercases every title it displays.
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_imerchants).toUpperCase(), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_e_info), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_emergency), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_neighbourhood), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), 0));

                // Resident items use ids 22, 23 and 16. Further down, residents get 33 for
                // Security and 34 for Facilities, where owners and staff get 3 and 7, so items
                // with similar titles open different screens for the two groups.
                myAccountItems.add(new NavDrawerItemNew(22, getString(R.string.txt_favourite_contact), R.drawable.icn_more_favcontact));
                myAccountItems.add(new NavDrawerItemNew(23, getString(R.string.txt_visitors), R.drawable.icn_more_visitor));
                myAccountItems.add(new NavDrawerItemNew(16, getString(R.string.txt_my_visit), R.drawable.icn_more_myvisit));

                // Only a resident owner gets key collection here, and with id 46, which opens the
                // resident variant; a plain RESIDENT never sees it. A disabled KEY_COLLECTION
                // module clears keyCollectionEnabled and hides it for every type.
                if (keyCollectionEnabled && userType.equalsIgnoreCase("RESIDENTOWNER")) {
                    managementItems.add(new NavDrawerItemNew(46, getString(R.string.txt_key_collection), keyCollectionIcon));
                }
                if (defectReportEnabled) {
                    managementItems.add(new NavDrawerItemNew(44, getString(R.string.txt_defect_report), defectReportIcon));
                }
                managementItems.add(new NavDrawerItemNew(10, getString(R.string.txt_feedback_inquiry), reportIcon));
                managementItems.add(new NavDrawerItemNew(47, getString(R.string.txt_community_forms), communityFormIcon));
                // Facilities is added only when both maps are non-empty, FACILITIES is enabled and
                // facility_availability is available. With either map empty the item is left out,
                // whereas openMenuItem treats an empty module map as allowing access.
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
                        if (!CommonUtilities.menuAvailabilityManagers.isEmpty()) {
                            if (CommonUtilities.menuAvailabilityManagers.get("facility_availability").isAvailable()) {
                                managementItems.add(new NavDrawerItemNew(34, getString(R.string.txt_facilities), facilitiesIcon));
                            }
                        }
                    }
                }
                managementItems.add(new NavDrawerItemNew(8, getString(R.string.txt_event), eventIcon));
                managementItems.add(new NavDrawerItemNew(9, getString(R.string.txt_epolling), epollingIcon));

                smartDeviceItems.add(new NavDrawerItemNew(17, getString(R.string.txt_smart_access), doorAccessIcon));
                // Lift access is offered only when the property type is HIGHRISE or BOTH, in any
                // letter case. Any other value gives the smart device section just smart access
                // and live view.
                if (companyPropertyType.equalsIgnoreCase("HIGHRISE") || companyPropertyType.equalsIgnoreCase("BOTH")) {
                    smartDeviceItems.add(new NavDrawerItemNew(18, getString(R.string.txt_lift_access), bleLiftIcon));
                }
                smartDeviceItems.add(new NavDrawerItemNew(19, getString(R.string.txt_live_view_or_stream), liveViewIcon));

                billingInfoItems.add(new NavDrawerItemNew(26, getString(R.string.txt_e_billing), eBillingIcon));
                billingInfoItems.add(new NavDrawerItemNew(27, getString(R.string.txt_account_statements), accountStatementIcon));

                iMerchantsItems.add(new NavDrawerItemNew(28, getString(R.string.txt_explore), R.drawable.icn_more_explore));
                iMerchantsItems.add(new NavDrawerItemNew(29, getString(R.string.txt_favourites), R.drawable.icn_more_favourite));

                eInfoItems.add(new NavDrawerItemNew(12, getString(R.string.txt_announcements), announcementIcon));
                eInfoItems.add(new NavDrawerItemNew(13, getResources().getString(R.string.txt_e_documents), eDocumentIcon));
                eInfoItems.add(new NavDrawerItemNew(14, getResources().getString(R.string.txt_contacts), contactIcon));

                emergencyItems.add(new NavDrawerItemNew(30, getString(R.string.txt_history), historyIcon));
                emergencyItems.add(new NavDrawerItemNew(31, getString(R.string.txt_testing_mode), R.drawable.icn_more_testmode));
                emergencyItems.add(new NavDrawerItemNew(32, getString(R.string.txt_emergency_contacts), R.drawable.icn_more_soscontact));

                neighbourhoodItems.add(new NavDrawerItemNew(0, getString(R.string.txt_profile), profileIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(2, getString(R.string.txt_committee), committeeIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(33, getString(R.string.txt_security), securityIcon));

                settingsItems.add(new NavDrawerItemNew(35, getString(R.string.txt_preferred_language), R.drawable.icn_more_language));
                settingsItems.add(new NavDrawerItemNew(36, getString(R.string.txt_information), R.drawable.icn_more_info));
                settingsItems.add(new NavDrawerItemNew(21, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

                CommonUtilities.navDrawerSections.put(getString(R.string.txt_my_account), myAccountItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_management), managementItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_smart_device), smartDeviceItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_billing_info), billingInfoItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_imerchants).toUpperCase(), iMerchantsItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_e_info), eInfoItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_emergency), emergencyItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_neighbourhood), neighbourhoodItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_settings), settingsItems);
                break;
            case 2: // Owner
            case 3: // Staff
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_management), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_visitors), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_smart_device), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_e_info), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_neighbourhood), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_my_account), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), 0));

                // Owners and staff get id 45, the management key-collection screen.
                // keyCollectionEnabled is the only condition here; no user-type test applies.
                if (keyCollectionEnabled) {
                    managementItems.add(new NavDrawerItemNew(45, getString(R.string.txt_key_collection), keyCollectionIcon));
                }
                if (defectReportEnabled) {
                    managementItems.add(new NavDrawerItemNew(44, getString(R.string.txt_defect_report), defectReportIcon));
                }
                managementItems.add(new NavDrawerItemNew(10, getString(R.string.txt_feedback_inquiry), reportIcon));
                managementItems.add(new NavDrawerItemNew(11, getString(R.string.txt_emergency_history), emergencyHistoryIcon));
                managementItems.add(new NavDrawerItemNew(47, getString(R.string.txt_community_forms), communityFormIcon));
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
                        if (!CommonUtilities.menuAvailabilityManagers.isEmpty()) {
                            if (CommonUtilities.menuAvailabilityManagers.get("facility_availability").isAvailable()) {
                                // The same double gate as the resident Facilities item, but with
                                // id 7, which opens facility booking management rather than the
                                // resident facilities screen.
                                managementItems.add(new NavDrawerItemNew(7, getString(R.string.txt_facility_booking), facilityBookingIcon));
                            }
                        }
                    }
                }
                managementItems.add(new NavDrawerItemNew(8, getString(R.string.txt_manage_events), eventIcon));
                managementItems.add(new NavDrawerItemNew(9, getString(R.string.txt_epolling), epollingIcon));

                visitorsItems.add(new NavDrawerItemNew(4, getString(R.string.txt_checked_in_visitors), checkInVisitorIcon));
                visitorsItems.add(new NavDrawerItemNew(5, getString(R.string.txt_expected_arrival), visitorIcon));
                visitorsItems.add(new NavDrawerItemNew(6, getString(R.string.txt_blacklisted), blacklistedIcon));

                // Owners and staff also get Manage Unit (id 1) and the company-level Security
                // screen (id 3). updateMenuIcons greys both when the matching role permissions are
                // missing.
                neighbourhoodItems.add(new NavDrawerItemNew(0, getString(R.string.txt_profile), profileIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(1, getString(R.string.txt_manage_unit), manageUnitIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(2, getString(R.string.txt_committee), committeeIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(3, getString(R.string.txt_security), securityIcon));

                smartDeviceItems.add(new NavDrawerItemNew(17, getString(R.string.txt_smart_access), doorAccessIcon));
                if (companyPropertyType.equalsIgnoreCase("HIGHRISE") || companyPropertyType.equalsIgnoreCase("BOTH")) {
                    smartDeviceItems.add(new NavDrawerItemNew(18, getString(R.string.txt_lift_access), bleLiftIcon));
                }
                smartDeviceItems.add(new NavDrawerItemNew(19, getString(R.string.txt_live_view_or_stream), liveViewIcon));

                eInfoItems.add(new NavDrawerItemNew(12, getString(R.string.txt_announcements), announcementIcon));
                eInfoItems.add(new NavDrawerItemNew(13, getResources().getString(R.string.txt_e_documents), eDocumentIcon));
                eInfoItems.add(new NavDrawerItemNew(14, getResources().getString(R.string.txt_contacts), contactIcon));

                // Filed under the My Account title, so the key used in the put below must match
                // the header added second to last above.
                ownerStaffAccountItems.add(new NavDrawerItemNew(16, getString(R.string.txt_my_visit), R.drawable.icn_more_myvisit));

                settingsItems.add(new NavDrawerItemNew(20, getString(R.string.txt_settings), R.drawable.icn_more_settings));
                settingsItems.add(new NavDrawerItemNew(21, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

                CommonUtilities.navDrawerSections.put(getString(R.string.txt_management), managementItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_visitors), visitorsItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_smart_device), smartDeviceItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_e_info), eInfoItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_neighbourhood), neighbourhoodItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_my_account), ownerStaffAccountItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_settings), settingsItems);
                break;
            case 4: // Security guard
                // Guards get the visitor-handling items under the Neighbourhood title rather than
                // a Visitors section. Only the exact string SECGUARDHS reaches this case.
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_neighbourhood), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_smart_device), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_security), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_e_info), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), 0));

                neighbourhoodItems.add(new NavDrawerItemNew(4, getString(R.string.txt_checked_in_visitors), checkInVisitorIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(5, getString(R.string.txt_expected_arrival), visitorIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(6, getString(R.string.txt_blacklisted), blacklistedIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(37, getString(R.string.txt_walk_in_registration), R.drawable.icn_more_register));
                neighbourhoodItems.add(new NavDrawerItemNew(11, getString(R.string.txt_emergency_history), emergencyHistoryIcon));
                neighbourhoodItems.add(new NavDrawerItemNew(47, getString(R.string.txt_community_forms), communityFormIcon));

                smartDeviceItems.add(new NavDrawerItemNew(17, getString(R.string.txt_smart_access), doorAccessIcon));
                if (companyPropertyType.equalsIgnoreCase("HIGHRISE") || companyPropertyType.equalsIgnoreCase("BOTH")) {
                    smartDeviceItems.add(new NavDrawerItemNew(18, getString(R.string.txt_lift_access), bleLiftIcon));
                }
                smartDeviceItems.add(new NavDrawerItemNew(19, getString(R.string.txt_live_view_or_stream), liveViewIcon));

                securityItems.add(new NavDrawerItemNew(38, getString(R.string.txt_profile), R.drawable.icn_more_coprofile));
                securityItems.add(new NavDrawerItemNew(39, getString(R.string.txt_guards), R.drawable.icn_more_security));

                // The only item built with the four-argument constructor, which carries badgeCount
                // as its badge value.
                eInfoItems.add(new NavDrawerItemNew(12, getString(R.string.txt_announcements), announcementIcon, badgeCount));
                eInfoItems.add(new NavDrawerItemNew(13, getResources().getString(R.string.txt_e_documents), eDocumentIcon));
                eInfoItems.add(new NavDrawerItemNew(14, getResources().getString(R.string.txt_contacts), contactIcon));

                settingsItems.add(new NavDrawerItemNew(20, getString(R.string.txt_settings), R.drawable.icn_more_settings));
                // The App Lock item appears only when that package is found by isPackageInstalled.
                // Tapping it makes openMenuItem start that package's launch activity.
                if (isPackageInstalled("com.ixririx.pruksa.app_lock")) {
                    settingsItems.add(new NavDrawerItemNew(43, getString(R.string.txt_app_lock), R.drawable.icn_more_settings));
                }
                settingsItems.add(new NavDrawerItemNew(21, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

                CommonUtilities.navDrawerSections.put(getString(R.string.txt_neighbourhood), neighbourhoodItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_smart_device), smartDeviceItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_security), securityItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_e_info), eInfoItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_settings), settingsItems);
                break;
            case 5: // Visitor
                // The visitor menu holds pre-registration and My Visit (id 16) plus the settings
                // and sign-out items.
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_my_account), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), 0));

                myAccountItems.add(new NavDrawerItemNew(15, getString(R.string.txt_pre_registration), R.drawable.icn_more_register));
                myAccountItems.add(new NavDrawerItemNew(16, getString(R.string.txt_my_visit), R.drawable.icn_more_myvisit));

                settingsItems.add(new NavDrawerItemNew(20, getString(R.string.txt_settings), R.drawable.icn_more_settings));
                settingsItems.add(new NavDrawerItemNew(21, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

                CommonUtilities.navDrawerSections.put(getString(R.string.txt_my_account), myAccountItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_settings), settingsItems);
                break;
            // Every other user type gets the same two sections as visitors, except that My Visit
            // uses id 42, which opens the visitor-specific visits screen.
            default: // Other user types
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_my_account), 0));
                CommonUtilities.navDrawerSecondaryItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), 0));

                myAccountItems.add(new NavDrawerItemNew(15, getString(R.string.txt_pre_registration), R.drawable.icn_more_register));
                myAccountItems.add(new NavDrawerItemNew(42, getString(R.string.txt_my_visit), R.drawable.icn_more_myvisit));

                settingsItems.add(new NavDrawerItemNew(20, getString(R.string.txt_settings), R.drawable.icn_more_settings));
                settingsItems.add(new NavDrawerItemNew(21, getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

                CommonUtilities.navDrawerSections.put(getString(R.string.txt_my_account), myAccountItems);
                CommonUtilities.navDrawerSections.put(getString(R.string.txt_settings), settingsItems);
                break;
        }

        Log.d("MoreUserMenuFragment", "listDrawerParent2: " + CommonUtilities.navDrawerSecondaryItems);
        Log.d("MoreUserMenuFragment", "listDrawerChild2: " + CommonUtilities.navDrawerSections);

        // Appends one grid per header, in list order. menuContainer belongs to the view inflated
        // in this onCreateView, so it starts without sections.
        for (int i = 0; i < CommonUtilities.navDrawerSecondaryItems.size(); i++) {
            addMenuSection(i);
        }
    }

    /**
     * Runs before onCreateView and fills every session field that the view code reads.
     * updateMenuIcons is called only for a logged-in session, so without one all icons keep their
     * full-colour defaults and both enabled flags stay true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;

            sessionManager.redirectToLogin();
            // Values come back as Object and are cast to String. A key that is absent yields null
            // for its field, and a stored value that is not a String would throw
            // ClassCastException.
            HashMap user = sessionManager.getUserDetails();

            Log.d("MoreUserMenuFragment", "user: " + user.keySet());

            userName = (String) user.get("username");
            userGender = (String) user.get("usergender");
            userIdLicense = (String) user.get("userIdLicense");

            companyId = (String) user.get("companyid");
            cloudCompanyId = (String) user.get("cloudcompanyid");
            companyName = (String) user.get("companyname");
            userType = (String) user.get("usertype");
            companyLogo = (String) user.get("companylogo");
            userId = (String) user.get("userid");
            token = (String) user.get("token");
            companyType = (String) user.get("companytype");
            companyPropertyType = (String) user.get("companypropertytype");
            condoId = (String) user.get("condoid");
            userPhoto = (String) user.get("userphoto");
            // Both account keys must be present for either to be copied. If only one is stored,
            // both fields keep their defaults of "1" and "0".
            if (user.get("useraccountcount") != null) {
                if (user.get("useraccountsinfo") != null) {
                    accountsInfo = (String) user.get("useraccountsinfo");
                    accountCount = (String) user.get("useraccountcount");
                }
            }

            unitNo = (String) user.get("unitno");
            unitId = (String) user.get("unitid");
            profileId = (String) user.get("profileid");

            // Reads the module, role and availability maps in CommonUtilities as they are at this
            // moment. When all three are empty, every check fails its non-empty test and every
            // icon keeps its full-colour default.
            updateMenuIcons();
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Read after the session fields; onCreateView's call to openEditProfile compares this
            // value.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("MoreUserMenuFragment", "bundle: " + bundle);
        }
    }

    /**
     * Asks the package manager for the package's info with no extra flags. The lookup throws
     * NameNotFoundException when the package is not found, and that is turned into false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Greys icons, and clears the enabled flags, based on the three maps in CommonUtilities. For
     * most features a disabled module greys the icon first, and the role permission is checked
     * only when the module is enabled or the module map is empty; an empty map applies no
     * restriction. For example, with E-POLLING disabled the polling icon greys whatever the roles
     * say, while with an empty module map it greys only if NEIGHBOUR_E_POLLING lacks permission.
     */
    private void updateMenuIcons()
    {
        // Neighbourhood section
        if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_PROFILE").hasPermission()) {
            profileIcon = R.drawable.icn_more_profile_grey;
        }

        if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_UNIT").hasPermission()) {
            manageUnitIcon = R.drawable.icn_more_manageunit_grey;
        }

        // The security icon greys only when both the company-profile and the guards permissions
        // are missing. Having either one keeps it in colour.
        if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").hasPermission() &&
                !CommonUtilities.systemRoleManagers.get("SECURITY_SECURITY_GUARDS").hasPermission()) {
            securityIcon = R.drawable.icn_more_security_grey;
        }

        // Visitors Section
        if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").hasPermission()) {
            // A single visitor-management permission controls all three visitor icons, so they
            // grey together.
            checkInVisitorIcon = R.drawable.icn_more_check_in_visitor_grey;
            blacklistedIcon = R.drawable.icn_more_blacklisted_grey;
            visitorIcon = R.drawable.icn_more_visitor_grey;
        }

        // Committee
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            // A missing COMMITTEE_MEMBERS entry is treated like an empty module map, so only the
            // role check applies.
            if (CommonUtilities.moduleSettingManagers.get("COMMITTEE_MEMBERS") != null) {
                if (!CommonUtilities.moduleSettingManagers.get("COMMITTEE_MEMBERS").isEnabled()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
                        committeeIcon = R.drawable.icn_more_committee_grey;
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
                    committeeIcon = R.drawable.icn_more_committee_grey;
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
                committeeIcon = R.drawable.icn_more_committee_grey;
            }
        }

        // Management section
        // Facility Booking
        if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
            facilityBookingIcon = R.drawable.icn_more_booking_grey;
        }

        // Event
        if(!CommonUtilities.moduleSettingManagers.isEmpty()){
            if(!CommonUtilities.moduleSettingManagers.get("MANAGE_EVENT").isEnabled()){
                eventIcon = R.drawable.icn_more_event_grey;
            }else{
                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                    eventIcon = R.drawable.icn_more_event_grey;
                }
            }

        }else{
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                eventIcon = R.drawable.icn_more_event_grey;
            }
        }

        // E-Polling
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (!CommonUtilities.moduleSettingManagers.get("E-POLLING").isEnabled()) {
                epollingIcon = R.drawable.icn_more_epolling_grey;
            } else {

                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                    epollingIcon = R.drawable.icn_more_epolling_grey;
                }
            }

        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                epollingIcon = R.drawable.icn_more_epolling_grey;
            }
        }

        // Feedback & Inquiries
        // Incident Report
        if(!CommonUtilities.moduleSettingManagers.isEmpty()){
            if(!CommonUtilities.moduleSettingManagers.get("INCIDENT_REPORT").isEnabled()){
                reportIcon = R.drawable.icn_more_report_grey;
            }else{
                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                    reportIcon = R.drawable.icn_more_report_grey;
                }

            }

        }else{
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                reportIcon = R.drawable.icn_more_report_grey;
            }

        }

        // Emergency History
        if(!CommonUtilities.moduleSettingManagers.isEmpty()){
            // A disabled panic-button module greys both the owner emergency-history icon and the
            // resident history icon. A missing REPORT_EMERGENCY_EVENT_HISTORY permission greys
            // only the former.
            if(!CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled()){
                emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
                historyIcon = R.drawable.icn_more_history_grey;
            }else{
                if(!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()){
                    emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
                }
            }
        }else{
            if(!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()){
                emergencyHistoryIcon = R.drawable.menu_emergencyhistorypng_grey;
            }
        }

        // E-Info
        // Announcement
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (!CommonUtilities.moduleSettingManagers.get("ANNOUNCEMENTS").isEnabled()) {
                announcementIcon = R.drawable.icn_more_announcement_grey;
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").hasPermission()) {
                    announcementIcon = R.drawable.icn_more_announcement_grey;
                }
            }

        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").hasPermission()) {
                announcementIcon = R.drawable.icn_more_announcement_grey;
            }
        }

        // E Document
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (!CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled()) {
                eDocumentIcon = R.drawable.icn_more_edocument_grey;
            } else {

                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").hasPermission()) {
                    eDocumentIcon = R.drawable.icn_more_edocument_grey;
                }
            }

        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").hasPermission()) {
                eDocumentIcon = R.drawable.icn_more_edocument_grey;
            }
        }

        // Contact
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            if (!CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled()) {
                contactIcon = R.drawable.icn_more_contact_grey;
            } else {

                if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").hasPermission()) {
                    contactIcon = R.drawable.icn_more_contact_grey;
                }
            }

        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").hasPermission()) {
                contactIcon = R.drawable.icn_more_contact_grey;
            }
        }

        // Smart Access
        if (!CommonUtilities.menuAvailabilityManagers.isEmpty() && (!CommonUtilities.menuAvailabilityManagers.get("ble2_availability").isAvailable() && !CommonUtilities.menuAvailabilityManagers.get("smartlock_availability").isAvailable() || ( !CommonUtilities.moduleSettingManagers.isEmpty()  &&!CommonUtilities.moduleSettingManagers.get("SMART_BARRIER").isEnabled() && !CommonUtilities.moduleSettingManagers.get("SMART_LOCK").isEnabled() && !CommonUtilities.moduleSettingManagers.get("SMART_TURNSTILE").isEnabled() ) ) ) {
            // && binds tighter than ||. The test reads: availability map non-empty, and either
            // both ble2 and smartlock are unavailable, or the module map is non-empty with all
            // three smart modules disabled. For example, ble2 available with SMART_LOCK enabled
            // keeps the icon in colour; with an empty availability map the icon is never greyed
            // here, even if every module is off.
            doorAccessIcon = R.drawable.icn_more_door_access_grey;
        }

        //BleLift
        if (!CommonUtilities.menuAvailabilityManagers.isEmpty() && (!CommonUtilities.menuAvailabilityManagers.get("blelift_availability").isAvailable() || (!CommonUtilities.moduleSettingManagers.isEmpty() && !CommonUtilities.moduleSettingManagers.get("BLE_LIFT").isEnabled())))
        {
            // Greys when the lift availability entry is off or, with a non-empty module map,
            // BLE_LIFT is disabled. As with smart access, an empty availability map means no
            // greying at all.
            bleLiftIcon = R.drawable.icn_more_ble_lift_grey;
        }

        // EpiCamera
        if (!CommonUtilities.menuAvailabilityManagers.isEmpty() && (!CommonUtilities.menuAvailabilityManagers.get("epicamera_availability").isAvailable() || (!CommonUtilities.moduleSettingManagers.isEmpty() && !CommonUtilities.moduleSettingManagers.get("EPICAMERA").isEnabled())))
        {
            // The same rule as the lift icon, applied with the camera availability key and its
            // module setting.
            liveViewIcon = R.drawable.icn_more_liveview_grey;
        }

        // Billing Information
        // E-Billing
        if (!CommonUtilities.moduleSettingManagers.isEmpty() && !CommonUtilities.moduleSettingManagers.get("E-BILLING").isEnabled())
        {
            // Both billing icons depend on module settings only; no role permission is checked for
            // them.
            eBillingIcon = R.drawable.icn_more_ebilling_grey;
        }

        // Account Statement
        if (!CommonUtilities.moduleSettingManagers.isEmpty() && !CommonUtilities.moduleSettingManagers.get("ACCOUNT_STATEMENT").isEnabled())
        {
            accountStatementIcon = R.drawable.icn_more_account_statement_grey;
        }

        // Key Collection
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            // Unlike the other checks, a disabled KEY_COLLECTION module also clears
            // keyCollectionEnabled, which removes the key collection item from every menu. A
            // missing permission only greys the icon and clears neighbourKeyCollectionEnabled.
            if (CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION") != null) {
                if (!CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION").isEnabled()) {
                    keyCollectionIcon = R.drawable.icn_more_kc_grey;
                    keyCollectionEnabled = false;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                            keyCollectionIcon = R.drawable.icn_more_kc_grey;
                            neighbourKeyCollectionEnabled = false;
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                        keyCollectionIcon = R.drawable.icn_more_kc_grey;
                        neighbourKeyCollectionEnabled = false;
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                    keyCollectionIcon = R.drawable.icn_more_kc_grey;
                    neighbourKeyCollectionEnabled = false;
                }
            }
        }

        // Defect Report
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            // Defect report follows the key-collection pattern. A disabled module drops the item
            // through defectReportEnabled; a missing REPORT_DEFECT_REPORT permission only greys
            // it.
            if (CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT") != null) {
                if (!CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled()) {
                    defectReportIcon = R.drawable.icn_more_defect_report_grey;
                    defectReportEnabled = false;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").hasPermission()) {
                            defectReportIcon = R.drawable.icn_more_defect_report_grey;
                            neighbourDefectReportEnabled = false;
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").hasPermission()) {
                        defectReportIcon = R.drawable.icn_more_defect_report_grey;
                        neighbourDefectReportEnabled = false;
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").hasPermission()) {
                    defectReportIcon = R.drawable.icn_more_defect_report_grey;
                    neighbourDefectReportEnabled = false;
                }
            }
        }


        //Community Forms
        if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
            // Community forms only ever greys; its item is always added to the menu. A missing
            // NEIGHBOUR_COMMUNITY_FORMS role entry is treated as permitted.
            if (CommonUtilities.moduleSettingManagers.get("COMMUNITY_FORMS") != null) {
                if (!CommonUtilities.moduleSettingManagers.get("COMMUNITY_FORMS").isEnabled()) {
                    communityFormIcon = R.drawable.icn_more_community_form_grey;
                } else {
                    if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").hasPermission()) {
                                communityFormIcon = R.drawable.icn_more_community_form_grey;
                            }
                        }
                    }
                }
            } else {
                if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                    if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                        if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").hasPermission()) {
                            communityFormIcon = R.drawable.icn_more_community_form_grey;
                        }
                    }
                }
            }
        } else {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                    if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").hasPermission()) {
                        communityFormIcon = R.drawable.icn_more_community_form_grey;
                    }
                }
            }
        }
    }

    /**
     * When this fragment was opened from profile editing, pushes the user's own profile screen
     * straight away. The screen is chosen by user type in the same way as in the two header click
     * listeners, so the three copies must change together. User types without a case, such as
     * COMMITTEE or SECGUARD, return without pushing anything.
     */
    private void openEditProfile()
    {
        if (fragmentFrom.equalsIgnoreCase("EditProfileFragment")) {
            // prepareNavigation runs before the type is checked, so it is called even when no
            // profile screen follows.
            CommonUtilities.prepareNavigation(getActivity(), userType);

            Fragment fragment = null;

            int x = -1;
            switch (userType) {
                case "RESIDENT":
                    x = 0;
                    break;
                case "RESIDENTOWNER":
                    x = 1;
                    break;
                case "OWNER":
                    x = 2;
                    break;
                case "STAFF":
                    x = 3;
                    break;
                case "VISITOR":
                    x = 4;
                    break;
                case "SECGUARDHS":
                    x = 5;
                    break;
            }

            // RESIDENT and RESIDENTOWNER get the resident profile with a caller argument. OWNER,
            // STAFF and VISITOR share the user profile screen, and SECGUARDHS gets the guard
            // profile.
            switch (x) {
                case 0:
                case 1:
                    fragment = new ProfileFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                    fragment.setArguments(bundle);
                    break;
                case 2:
                case 3:
                case 4:
                    fragment = new UserProfileFragment();
                    break;
                case 5:
                    fragment = new SecurityUserProfileNewFragment();
                    break;
            }

            if (fragment == null) {
                return;
            }

            // Hides rather than replaces this fragment and records the step on the back stack
            // under this fragment's name. Back then removes the profile screen and shows the menu
            // again with its state intact.
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(this);
            fragmentTransaction.add(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack("MoreUserMenuFragment");
            fragmentTransaction.commit();

            // Menu settings
            setupToolbar();
        }
    }

    /**
     * Finds the toolbar by id in the activity layout, installs it as the support action bar, and
     * turns off the home, up and title displays. It is called after each pushed screen, while
     * onCreateView hides the action bar again for this menu.
     */
    public void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Acts on a menu id built by buildDrawerMenus. Each case either creates the target fragment,
     * shows an access-denied or module-disabled dialog and leaves fragment null, or acts directly
     * (sign-out, language dialog, app lock). Only a non-null fragment is pushed at the end. Module
     * checks run only when the module map is non-empty, and role checks run when
     * CommonUtilities.hasSystemRole is set; ids 1 and 3 test whether the role map is empty
     * instead. An id with no case, such as 24, leaves fragment null and the tap does nothing.
     */
    private void openMenuItem(int id)
    {
        Fragment fragment = null;

        switch (id) {
            case 0: // Profile
                // For example, with hasSystemRole set and no NEIGHBOUR_PROFILE permission, the
                // denial dialog shows and fragment stays null, so nothing is pushed.
                if (CommonUtilities.hasSystemRole) {
                    if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_PROFILE").hasPermission()) {
                        fragment = new NeighbourhoodInformationFragmentNew();

                        Bundle bundle = new Bundle();
                        bundle.putString("caller", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                    } else {
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    fragment = new NeighbourhoodInformationFragmentNew();

                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "MoreUserMenuFragment");
                    fragment.setArguments(bundle);
                }
                break;
            case 1: // Manage Unit
                // Tests whether the role map is empty rather than hasSystemRole, so an empty map
                // allows access here.
                if (CommonUtilities.systemRoleManagers.isEmpty() || CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_UNIT").hasPermission()) {
                    fragment = new UnitBlockStreetListFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "MoreUserMenuFragment");
                    fragment.setArguments(bundle);
                } else {
                    CommonUtilities.showAccessDenied(getActivity());
                }
                break;
            case 2: // Committee
                // A missing COMMITTEE_MEMBERS entry falls to the role gate alone, the same as an
                // empty module map.
                if(!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if(CommonUtilities.moduleSettingManagers.get("COMMITTEE_MEMBERS") != null){
                        if(!CommonUtilities.moduleSettingManagers.get("COMMITTEE_MEMBERS").isEnabled()){
                            CommonUtilities.showModuleDisabled(getActivity());
                        }else{
                            if (CommonUtilities.hasSystemRole) {
                                if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
                                    fragment = new CommitteeMemberFragment();
                                } else {
                                    CommonUtilities.showAccessDenied(getActivity());
                                }
                            } else {
                                fragment = new CommitteeMemberFragment();
                            }
                        }
                    }else {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
                                fragment = new CommitteeMemberFragment();
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new CommitteeMemberFragment();
                        }
                    }

                }else{
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
                            fragment = new CommitteeMemberFragment();
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new CommitteeMemberFragment();
                    }
                }
                break;
            case 3: // Security
                // Either security permission is enough to open the company security tabs.
                if (CommonUtilities.systemRoleManagers.isEmpty() || (CommonUtilities.systemRoleManagers.get("SECURITY_SECURITY_GUARDS").hasPermission() || CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").hasPermission())) {
                    fragment = new TabSecurityCompanyInfoFragment();
                } else {
                    CommonUtilities.showAccessDenied(getActivity());
                }
                break;
            case 4: // Checked-in Visitors
                if (CommonUtilities.hasSystemRole) {
                    if (CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").hasPermission()) {
                        fragment = new VisitorCheckedInNewFragment();
                    } else {
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    fragment = new VisitorCheckedInNewFragment();
                }
                break;
            case 5: // Expected Arrival
                if (CommonUtilities.hasSystemRole) {
                    if (CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").hasPermission()) {
                        fragment = new VisitorPreRegisterNewFragment();

                    } else {
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    fragment = new VisitorPreRegisterNewFragment();
                }
                break;
            case 6: // Blacklisted
                if (CommonUtilities.hasSystemRole) {
                    if (CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").hasPermission()) {
                        fragment = new VisitorBlacklistedNewFragment();
                    } else {
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    fragment = new VisitorBlacklistedNewFragment();
                }
                break;
            case 7: //  Facility Booking
                // With a non-empty module map and FACILITIES disabled, the module-disabled dialog
                // shows. With an empty map the module check is skipped and only the role gate
                // applies.
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()) {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
                                fragment = new AdminFacilityBookingFragment();
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new AdminFacilityBookingFragment();
                        }
                    } else {
                        CommonUtilities.showModuleDisabled(getActivity());
                    }

                } else {
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
                            fragment = new AdminFacilityBookingFragment();
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new AdminFacilityBookingFragment();
                    }
                }
                break;
            case 8: // Event
                // The event listing receives FRAGMENT_FROM set to this class name in every path
                // that opens it.
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("MANAGE_EVENT").isEnabled()) {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                                fragment = new EventListingFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                                fragment.setArguments(bundle);
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new EventListingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                            fragment.setArguments(bundle);
                        }

                    } else {
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                } else {
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                            fragment = new EventListingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                            fragment.setArguments(bundle);
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new EventListingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                    }
                }
                break;
            case 9: // E-Polling
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("E-POLLING").isEnabled()) {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                                fragment = new PollListingFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new PollListingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        }
                    } else {
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                } else {
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                            fragment = new PollListingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new PollListingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                    }
                }
                break;
            case 10: // Incident Report
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("INCIDENT_REPORT").isEnabled()) {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                                fragment = new TabReportFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                                fragment.setArguments(bundle);
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new TabReportFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                            fragment.setArguments(bundle);
                        }
                    } else {
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                } else {
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                            fragment = new TabReportFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                            fragment.setArguments(bundle);
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new TabReportFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                    }
                }
                break;
            case 11: // Emergency History
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled()) {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                                fragment = new EmergencyHistoryAGFragment();
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new EmergencyHistoryAGFragment();
                        }
                    } else {
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                } else {
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                            fragment = new EmergencyHistoryAGFragment();
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new EmergencyHistoryAGFragment();
                    }
                }
                break;
            case 12: // Announcements
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(CommonUtilities.moduleSettingManagers.get("ANNOUNCEMENTS").isEnabled()){
                        if(CommonUtilities.hasSystemRole){
                            if(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").hasPermission()){
                                fragment = new AnnouncementNewFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                            }else{
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        }else{
                            fragment = new AnnouncementNewFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        }

                    }else{
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                }else{
                    if(CommonUtilities.hasSystemRole){
                        if(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_ANNOUNCEMENTS").hasPermission()){
                            fragment = new AnnouncementNewFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        }else{
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    }else{
                        fragment = new AnnouncementNewFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                    }
                }

                break;
            case 13: // EDocuments
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled()){
                        if(CommonUtilities.hasSystemRole){
                            if(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").hasPermission()){
                                fragment = new ImportantDocumentTabFragment();
                            }else{
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        }else{
                            fragment = new ImportantDocumentTabFragment();
                        }
                    }else{
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                }else{
                    if(CommonUtilities.hasSystemRole){
                        if(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_DOCUMENTS").hasPermission()){
                            fragment = new ImportantDocumentTabFragment();
                        }else{
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    }else{
                        fragment = new ImportantDocumentTabFragment();

                    }
                }
                break;
            case 14: // Contact
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled()){
                        if(CommonUtilities.hasSystemRole){
                            if(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").hasPermission()){
                                fragment = new ImportantContactTabFragment();
                            }else{
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        }else{
                            fragment = new ImportantContactTabFragment();
                        }
                    }else{
                        CommonUtilities.showModuleDisabled(getActivity());
                    }
                }else{
                    if(CommonUtilities.hasSystemRole){
                        if(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_CONTACTS").hasPermission()){
                            fragment = new ImportantContactTabFragment();
                        }else{
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    }else{
                        fragment = new ImportantContactTabFragment();
                    }
                }
                break;
            case 15: // Pre-registration
                // Pre-registration and My Visit open without any module or role check.
                fragment = new SearchNeighbourhoodFragmentNew();
                break;
            case 16: // My Visit
                fragment = new TabMyVisitsInfoFragment();
                break;
            case 17: // Smart Access
                // Smart access needs an empty availability map or either lock availability
                // switched on. When that test fails, no dialog is shown and the tap does nothing.
                // With a non-empty module map, at least one of the three smart modules must also
                // be enabled, otherwise the module-disabled dialog appears.
                if (CommonUtilities.menuAvailabilityManagers.isEmpty() || CommonUtilities.menuAvailabilityManagers.get("smartlock_availability").isAvailable() || CommonUtilities.menuAvailabilityManagers.get("ble2_availability").isAvailable()) {
                    if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                        if (CommonUtilities.moduleSettingManagers.get("SMART_BARRIER").isEnabled() || CommonUtilities.moduleSettingManagers.get("SMART_LOCK").isEnabled() || CommonUtilities.moduleSettingManagers.get("SMART_TURNSTILE").isEnabled()) {
                            fragment = new DoorAccessListingFragment();
                        }else{
                            CommonUtilities.showModuleDisabled(getActivity());
                        }
                    }else{
                        fragment = new DoorAccessListingFragment();
                    }
                }
                break;
            case 18: // Lift Access
                // The lift item, and the live-view item below it, follow the smart-access shape: a
                // failed availability check is silent, and a disabled module shows the dialog.
                if (CommonUtilities.menuAvailabilityManagers.isEmpty() || CommonUtilities.menuAvailabilityManagers.get("blelift_availability").isAvailable()) {
                    if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                        if (CommonUtilities.moduleSettingManagers.get("BLE_LIFT").isEnabled()) {
                            fragment = new LiftAccessListingFragment();
                        }else{
                            CommonUtilities.showModuleDisabled(getActivity());
                        }
                    }else{
                        fragment = new LiftAccessListingFragment();
                    }
                }
                break;
            case 19: // Live View
                if (CommonUtilities.menuAvailabilityManagers.isEmpty() || CommonUtilities.menuAvailabilityManagers.get("epicamera_availability").isAvailable()) {
                    if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                        if(CommonUtilities.moduleSettingManagers.get("EPICAMERA").isEnabled()){
                            fragment = new CameraListingFragment();
                        }else{
                            CommonUtilities.showModuleDisabled(getActivity());
                        }
                    }else{
                        fragment = new CameraListingFragment();
                    }
                }
                break;
            case 20: // Settings
                fragment = new SettingFragment();

                // A variable declared in a case without braces is in scope for the rest of the
                // switch block. That is why later cases assign bundle without declaring it; each
                // of them creates its own Bundle before use.
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            case 21: // Signout
                // Only shows the logout dialog with the session token. fragment stays null, so no
                // screen is pushed and setupToolbar is not called.
                new AlertDialogManager().showLogoutDialog(getActivity(), token);
                break;
            case 22: // Favourite Contact
                fragment = new FavouriteVisitorListingFragment();
                break;
            case 23: // Visitor
                fragment = new TabResidentVisitorsFragment();
                break;
            case 26: // E-Billing
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    // E-billing and account statements check only the module, not any role. The
                    // payment tabs also receive After_Payment set to "N".
                    if(!CommonUtilities.moduleSettingManagers.get("E-BILLING").isEnabled()){
                        CommonUtilities.showModuleDisabled(getActivity());
                    }else{
                        fragment = new TabPaymentFragment();
                        bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        bundle.putString("After_Payment","N");
                        fragment.setArguments(bundle);
                    }
                }else {
                    fragment = new TabPaymentFragment();
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                    bundle.putString("After_Payment","N");
                    fragment.setArguments(bundle);
                }

                break;
            case 27: // Account Statement
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(!CommonUtilities.moduleSettingManagers.get("ACCOUNT_STATEMENT").isEnabled()){
                        CommonUtilities.showModuleDisabled(getActivity());
                    }else{
                        fragment = new AccountStatementListingFragment();
                    }
                }else{
                    fragment = new AccountStatementListingFragment();
                }
                break;
            case 28: // Explore
                fragment = new ExploreFragment();
                break;
            case 29: // Favourites
                fragment = new FavouriteFragment();
                break;
            case 30: // History
                // The resident emergency history checks only the PANIC_BUTTON module; no role
                // permission applies.
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(!CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled()){
                        CommonUtilities.showModuleDisabled(getActivity());
                    }else{
                        fragment = new TabResidentEmergencyHistoryFragment();
                        bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                    }
                }else{
                    fragment = new TabResidentEmergencyHistoryFragment();
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                    fragment.setArguments(bundle);
                }

                break;
            case 31: // Panic Button Test
                // Created only as a marker. The push step sees this type and starts the panic test
                // activity instead of adding a fragment.
                fragment = new PanicButtonTestFragment();
                break;
            case 32: // Emergency Contacts
                fragment = new EmergencyContactFragment();
                break;
            case 33: // Security
                fragment = new TabResidentSecurityInfoFragment();
                break;
            case 34: // Facilities
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(!CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()){
                        CommonUtilities.showModuleDisabled(getActivity());
                    }else{
                        fragment = new FacilitiesFragment();
                    }
                }else{
                    fragment = new FacilitiesFragment();
                }
                break;
            case 35: // Preferred Language
                // The dialog handles the choice on its own; fragment stays null, so nothing is
                // pushed for this id.
                showLanguageDialog();
                break;
            case 36: // Information
                fragment = new InformationFragment();

                bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            case 37: // Walk-in Visitor
                fragment = new RegisterWalkInVisitorNew1();

                bundle = new Bundle();
                // Walk-in registration receives its caller under FRAGMENT_FROM_ROOT rather than
                // FRAGMENT_FROM.
                bundle.putString("FRAGMENT_FROM_ROOT", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            case 38: // SCprofile
                fragment = new SecurityViewSecurityCompanyInfoTabFragment();
                break;
            case 39: // Guards
                fragment = new SecurityViewSecurityGuardsFragment();
                break;
            case 40: // Notifications
                fragment = new NotificationFragment();

                bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                fragment.setArguments(bundle);
                break;
            case 41: // Notifications (Visitor)
                fragment = new NotificationForVisitorFragment();
                break;
            case 42: // My Visit Visitor
                fragment = new TabMyVisitsInfoFragmentForVisitor();
                break;
            case 43: // App Lock
                // Asks for the launch intent of the app-lock package. A null result means nothing
                // is started and the tap has no visible effect.
                Intent LaunchIntent = getActivity().getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage("com.ixririx.pruksa.app_lock");
                if (LaunchIntent != null) {
                    getActivity().getApplicationContext().startActivity(LaunchIntent);
                }
                break;
            case 44: // Defect Report
                // A missing DEFECT_REPORT module entry is handled like an empty module map,
                // leaving only the role gate.
                if(!CommonUtilities.moduleSettingManagers.isEmpty()){
                    if(CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT") != null){
                        if (!CommonUtilities.moduleSettingManagers.get("DEFECT_REPORT").isEnabled()) {
                            CommonUtilities.showModuleDisabled(getActivity());
                        } else {
                            if (CommonUtilities.hasSystemRole) {
                                if (CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").hasPermission()) {
                                    fragment = new DefectReportListingFragment();
                                } else {
                                    CommonUtilities.showAccessDenied(getActivity());
                                }
                            } else {
                                fragment = new DefectReportListingFragment();
                            }
                        }
                    }else{
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").hasPermission()) {
                                fragment = new DefectReportListingFragment();
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new DefectReportListingFragment();
                        }
                    }
                }else{
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("REPORT_DEFECT_REPORT").hasPermission()) {
                            fragment = new DefectReportListingFragment();
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new DefectReportListingFragment();
                    }
                }
                break;
            case 45: // Key Collection
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION") != null) {
                        if (!CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION").isEnabled()) {
                            CommonUtilities.showModuleDisabled(getActivity());
                        } else {
                            if (CommonUtilities.hasSystemRole) {
                                if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                                    fragment = new KeyCollectionMainFragment();
                                } else {
                                    CommonUtilities.showAccessDenied(getActivity());
                                }
                            } else {
                                fragment = new KeyCollectionMainFragment();
                            }
                        }
                    } else {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                                fragment = new KeyCollectionMainFragment();
                            } else {
                                CommonUtilities.showAccessDenied(getActivity());
                            }
                        } else {
                            fragment = new KeyCollectionMainFragment();
                        }
                    }
                } else {
                    if (CommonUtilities.hasSystemRole) {
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                            fragment = new KeyCollectionMainFragment();
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new KeyCollectionMainFragment();
                    }
                }
                break;
            case 46: // Key Collection Resident
                // The resident key-collection screen checks only the module and never a role,
                // unlike id 45.
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION") != null) {
                        if (!CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION").isEnabled()) {
                            CommonUtilities.showModuleDisabled(getActivity());
                        } else {
                            fragment = new ResidentKeyCollectionMainFragment();
                        }
                    } else {
                        fragment = new ResidentKeyCollectionMainFragment();
                    }
                } else {
                    fragment = new ResidentKeyCollectionMainFragment();
                }
                break;
            case 47: // Community Forms
                if (!CommonUtilities.moduleSettingManagers.isEmpty()) {
                    if (CommonUtilities.moduleSettingManagers.get("COMMUNITY_FORMS") != null) {
                        if (!CommonUtilities.moduleSettingManagers.get("COMMUNITY_FORMS").isEnabled()) {
                            CommonUtilities.showModuleDisabled(getActivity());
                        } else {
                            if (CommonUtilities.hasSystemRole) {
                                if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                                    if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").hasPermission()) {
                                        fragment = new CommunityFormsResponseListingFragment();
                                    } else {
                                        CommonUtilities.showAccessDenied(getActivity());
                                    }
                                } else {
                                    fragment = new CommunityFormsResponseListingFragment();
                                }
                            } else {
                                fragment = new CommunityFormsResponseListingFragment();
                            }
                        }
                    } else {
                        if (CommonUtilities.hasSystemRole) {
                            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                                if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").hasPermission()) {
                                    fragment = new CommunityFormsResponseListingFragment();
                                } else {
                                    CommonUtilities.showAccessDenied(getActivity());
                                }
                            } else {
                                fragment = new CommunityFormsResponseListingFragment();
                            }
                        } else {
                            fragment = new CommunityFormsResponseListingFragment();
                        }
                    }
                } else {
                    if (CommonUtilities.hasSystemRole) {
                        // With an empty module map, the role check is folded into one condition. A
                        // missing NEIGHBOUR_COMMUNITY_FORMS entry or a granted permission opens
                        // the listing, the same outcome as the nested checks above.
                        if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") == null || CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").hasPermission()) {
                            fragment = new CommunityFormsResponseListingFragment();
                        } else {
                            CommonUtilities.showAccessDenied(getActivity());
                        }
                    } else {
                        fragment = new CommunityFormsResponseListingFragment();
                    }
                }
                break;
        }

        // The panic-test marker starts an activity; any other fragment is added over this hidden
        // one and recorded on the back stack under this fragment's name. setupToolbar runs in both
        // cases.
        if (fragment != null) {
            if (fragment instanceof PanicButtonTestFragment) {
                Intent intent = new Intent(getActivity(), PanicButtonTestActivity.class);
                getActivity().startActivity(intent);
            } else {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("MoreUserMenuFragment");
                fragmentTransaction.commit();
            }

            // Menu settings
            setupToolbar();
        }
    }

    /**
     * Starts the home activity that matches the user type. It clears the activities above it,
     * passes this class as caller, and uses no transition animation. OWNER, STAFF and COMMITTEE go
     * home only when companyType is not PARTNER in any letter case; for example OWNER with
     * "partner" builds no intent and nothing happens, and unknown types also do nothing.
     */
    public void openUserHome()
    {
        Intent intent = null;

        Log.d("MoreUserMenuFragment", userType);

        // This numbering differs from the switch in buildDrawerMenus. Here SECGUARD and COMMITTEE
        // have cases of their own, and both guard codes share the security home.
        int x = -1;
        switch (userType) {
            case "RESIDENT":
                x = 2;
                break;
            case "RESIDENTOWNER":
                x = 3;
                break;
            case "OWNER":
                x = 5;
                break;
            case "STAFF":
                x = 6;
                break;
            case "VISITOR":
                x = 7;
                break;
            case "SECGUARDHS":
                x = 1;
                break;
            case "SECGUARD":
                x = 0;
                break;
            case "COMMITTEE":
                x = 4;
                break;
        }

        switch (x) {
            // Security
            case 0:
            case 1:
                intent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            // Resident and resident owner
            case 2:
            case 3:
                intent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            // Committee, owner and staff
            case 4:
            case 5:
            case 6:
                if (!companyType.equalsIgnoreCase("PARTNER")) {
                    intent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                }
                break;
            // Visitor
            case 7:
                intent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        if (intent != null) {
            // Closing all the Activities
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle bundle = new Bundle();
            bundle.putString("caller", "MoreUserMenuFragment");
            intent.putExtras(bundle);

            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Applies the given Locale language to the resources, then saves and spreads the change only
     * when selectedLanguageCode, set by the caller beforehand, differs from the stored code. The
     * argument is the Locale language; the field is the code that is stored and sent to the
     * server. Example: stored "EN", the Thai button sets "TH" and passes "th"; the codes differ,
     * so "TH" is saved and, for a logged-in user, sent to the server before the session rebuild
     * and home restart.
     */
    public void changeLanguage(String languageCode)
    {
        locale = new Locale(languageCode);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // Updates the configuration of the activity's Resources in place, so later getString calls
        // made through it return text in the new locale.
        res.updateConfiguration(conf, dm);

        newLanguageCode = selectedLanguageCode;
        savedLanguageCode = appPreferences.getString("languageCode", "");
        // Picking the language already stored still applies the locale above, but nothing is
        // saved, sent or restarted.
        if (!savedLanguageCode.equals(selectedLanguageCode)) {
            // commit() writes synchronously, so the new code is stored before the server call or
            // restart begins.
            appPreferences.edit().putString("languageCode", selectedLanguageCode).commit();

            // Update language code on server
            if (loggedIn) {
                new updtLanguage("updtLanguage", token, userId, selectedLanguageCode).execute();

            // Restart the visitor home to apply language change
            } else {
                // Without a login there is no token or user id for the server call, so only this
                // local restart runs, with the same CLEAR_TOP flag and caller extra that
                // openUserHome uses.
                Intent intent = new Intent(getActivity(), IAmVisitorHomeActivityBM.class);
                // Closing all the Activities
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("caller", "MoreUserMenuFragment");
                intent.putExtras(bundle);

                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Builds the language picker from a custom layout. It cannot be cancelled by Back or an
     * outside tap, so only a language button or Cancel closes it. Every language button shares
     * languageOptionListener.
     */
    private void showLanguageDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View promptView = inflater.inflate(R.layout.dialog_language_option, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        builder.setCancelable(false);

        Button btnArabic = (Button) promptView.findViewById(R.id.btn_arabic);
        Button btnChineseSimplified = (Button) promptView.findViewById(R.id.btn_chinese_simplified);
        Button btnChineseTraditional = (Button) promptView.findViewById(R.id.btn_chinese_traditional);
        Button btnEnglish = (Button) promptView.findViewById(R.id.btn_english);
        Button btnHindi = (Button) promptView.findViewById(R.id.btn_hindi);
        Button btnIndonesia = (Button) promptView.findViewById(R.id.btn_indonesia);
        Button btnMelayu = (Button) promptView.findViewById(R.id.btn_melayu);
        Button btnNepali = (Button) promptView.findViewById(R.id.btn_nepali);
        Button btnSpanish = (Button) promptView.findViewById(R.id.btn_spanish);
        Button btnThai = (Button) promptView.findViewById(R.id.btn_thai);
        Button btnTurkish = (Button) promptView.findViewById(R.id.btn_turkish);
        Button btnVietnamese = (Button) promptView.findViewById(R.id.btn_vietnamese);
        Button btnCancel = (Button) promptView.findViewById(R.id.btn_cancel);
        LinearLayout llRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        // The custom rounded backgrounds are applied only from API 21. The transparent window
        // background set below lets the layout's own background show instead of the default dialog
        // frame.
        if (Build.VERSION.SDK_INT >= 21) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnCancel.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        languageDialog = builder.create();
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The listeners are attached after show(); this works because the buttons already belong
        // to the dialog's view.
        languageDialog.show();

        btnArabic.setOnClickListener(languageOptionListener);
        btnChineseSimplified.setOnClickListener(languageOptionListener);
        btnChineseTraditional.setOnClickListener(languageOptionListener);
        btnEnglish.setOnClickListener(languageOptionListener);
        btnHindi.setOnClickListener(languageOptionListener);
        btnIndonesia.setOnClickListener(languageOptionListener);
        btnMelayu.setOnClickListener(languageOptionListener);
        btnNepali.setOnClickListener(languageOptionListener);
        btnSpanish.setOnClickListener(languageOptionListener);
        btnThai.setOnClickListener(languageOptionListener);
        btnTurkish.setOnClickListener(languageOptionListener);
        btnVietnamese.setOnClickListener(languageOptionListener);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageDialog.dismiss();
            }
        });
    }

    /**
     * Created together with the fragment, so it exists before any dialog does. It dismisses the
     * dialog first, then maps the button to a pair of codes: the code stored and sent, kept in
     * selectedLanguageCode, and the Locale language passed to changeLanguage. For example, Melayu
     * stores "MY" and applies "ms". A view id with no case changes nothing, but
     * currentLanguageCode is still read back from preferences.
     */
    private View.OnClickListener languageOptionListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            languageDialog.dismiss();

            switch (v.getId()) {
                case R.id.btn_arabic:
                    // Each case sets the field before the call, because changeLanguage compares
                    // and saves the field rather than its argument.
                    selectedLanguageCode = "AR";
                    changeLanguage("ar");
                    break;
                case R.id.btn_chinese_simplified:
                    selectedLanguageCode = "SC";
                    changeLanguage("zh");
                    break;
                case R.id.btn_chinese_traditional:
                    selectedLanguageCode = "TC";
                    changeLanguage("za");
                    break;
                case R.id.btn_english:
                    selectedLanguageCode = "EN";
                    changeLanguage("en");
                    break;
                case R.id.btn_hindi:
                    selectedLanguageCode = "HI";
                    changeLanguage("hi");
                    break;
                case R.id.btn_indonesia:
                    selectedLanguageCode = "IN";
                    changeLanguage("in");
                    break;
                case R.id.btn_melayu:
                    selectedLanguageCode = "MY";
                    changeLanguage("ms");
                    break;
                case R.id.btn_nepali:
                    selectedLanguageCode = "NE";
                    changeLanguage("ne");
                    break;
                case R.id.btn_spanish:
                    selectedLanguageCode = "SP";
                    changeLanguage("es");
                    break;
                case R.id.btn_thai:
                    selectedLanguageCode = "TH";
                    changeLanguage("th");
                    break;
                case R.id.btn_turkish:
                    selectedLanguageCode = "TK";
                    changeLanguage("tr");
                    break;
                case R.id.btn_vietnamese:
                    selectedLanguageCode = "VI";
                    changeLanguage("vi");
                    break;
            }

            // Set new current language code
            currentLanguageCode = appPreferences.getString("languageCode", "");
        }
    };

    /**
     * Inflates one section view for the header at the given position, shows its title in capitals,
     * and fills a four-column grid with that header's items from navDrawerSections. The lookup
     * uses the title as stored, not the uppercased text, so it matches the key put in
     * buildDrawerMenus.
     */
    public void addMenuSection(int position)
    {
        // Inflated with a null parent, so the root's layout_ attributes are not applied; addView
        // later gives the view the container's default layout params.
        View childView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_item_more_menu_parent2, null);

        RelativeLayout llParent = (RelativeLayout) childView.findViewById(R.id.rl_menu_parent_title);
        TextView tvParent = (TextView) childView.findViewById(R.id.tv_menu_parent_name);
        RecyclerView rvChild = (RecyclerView) childView.findViewById(R.id.rv_submenu);

        tvParent.setText(CommonUtilities.navDrawerSecondaryItems.get(position).getTitle().toUpperCase());

        // Submenu in a four-column grid
        rvChild.setNestedScrollingEnabled(false);
        // Four spans, orientation 1 (vertical), not reversed, so nine items, for example, fill
        // rows of 4, 4 and 1. Nested scrolling was turned off just before, so the grid does not
        // scroll on its own inside the page.
        layoutManager = new GridLayoutManager(getContext(), 4, 1, false);
        rvChild.setLayoutManager(layoutManager);
        // A new adapter for each section, holding the list object stored in the map. A rebuild
        // creates new lists and clears only the containers, so grids already on screen keep their
        // old items.
        submenuAdapter = new SubMenuAdapter(CommonUtilities.navDrawerSections.get(CommonUtilities.navDrawerSecondaryItems.get(position).getTitle()));
        submenuAdapter.notifyDataSetChanged();
        rvChild.setAdapter(submenuAdapter);

        menuContainer.addView(childView);
    }

    /**
     * Wires the header. The photo and the name both open the user's own profile, using the same
     * type-to-screen choice as openEditProfile, and the switch icon opens the profile chooser.
     * This must run after bindViews, which sets these view fields.
     */
    public void setClickListeners()
    {
        // Open own profile from the photo
        profileImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // prepareNavigation runs on every tap, including for user types that then return
                // without opening a screen.
                CommonUtilities.prepareNavigation(getActivity(), userType);

                int x = -1;
                switch (userType) {
                    case "RESIDENT":
                        x = 0;
                        break;
                    case "RESIDENTOWNER":
                        x = 1;
                        break;
                    case "OWNER":
                        x = 2;
                        break;
                    case "STAFF":
                        x = 3;
                        break;
                    case "VISITOR":
                        x = 4;
                        break;
                    case "SECGUARDHS":
                        x = 5;
                        break;
                }

                Fragment fragment = null;
                switch (x) {
                    case 0:
                    case 1:
                        fragment = new ProfileFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        fragment = new UserProfileFragment();
                        break;
                    case 5:
                        fragment = new SecurityUserProfileNewFragment();
                        break;
                }

                if (fragment == null) {
                    return;
                }

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Inside the listener, this would refer to the listener object, so the fragment is
                // named explicitly in order to hide it.
                fragmentTransaction.hide(MoreUserMenuFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("MoreUserMenuFragment");
                fragmentTransaction.commit();

                setupToolbar();
            }
        });

        // Open own profile from the name
        profileTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The same logic as the photo listener, so tapping the name and tapping the photo
                // lead to the same screen for every user type.
                CommonUtilities.prepareNavigation(getActivity(), userType);

                int x = -1;
                switch (userType) {
                    case "RESIDENT":
                        x = 0;
                        break;
                    case "RESIDENTOWNER":
                        x = 1;
                        break;
                    case "OWNER":
                        x = 2;
                        break;
                    case "STAFF":
                        x = 3;
                        break;
                    case "VISITOR":
                        x = 4;
                        break;
                    case "SECGUARDHS":
                        x = 5;
                        break;
                }

                Fragment fragment = null;
                switch (x) {
                    case 0:
                    case 1:
                        fragment = new ProfileFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreUserMenuFragment");
                        fragment.setArguments(bundle);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        fragment = new UserProfileFragment();
                        break;
                    case 5:
                        fragment = new SecurityUserProfileNewFragment();
                        break;
                }

                if (fragment == null) {
                    return;
                }

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(MoreUserMenuFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("MoreUserMenuFragment");
                fragmentTransaction.commit();

                setupToolbar();
            }
        });

        // Switch to another account profile
        switchImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                // The chooser activity receives FRAGMENT_FROM set to "More"; this fragment itself
                // is left unchanged.
                intent.putExtra("FRAGMENT_FROM", "More");
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * An inner, non-static class, so its click handlers can call openMenuItem and read the
     * enclosing fragment's userType. It shows each item's icon and title in a grid cell and passes
     * taps to openMenuItem by item id.
     */
    public class SubMenuAdapter extends RecyclerView.Adapter<SubMenuAdapter.ViewHolder>
    {
        private List<NavDrawerItemNew> menuItems;

        public SubMenuAdapter(List<NavDrawerItemNew> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public SubMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated against the parent without attaching, so the cell's layout_ attributes
            // apply inside the grid.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_item_more_menu_child2, parent, false);
            return new SubMenuAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SubMenuAdapter.ViewHolder holder, int position)
        {
            NavDrawerItemNew menuItem = menuItems.get(position);

            // Copied into a final local so the click listener below can capture the id. A new
            // listener is set on every bind, replacing the one left by the holder's previous item.
            final int nId = menuItem.getId();

            // Visibilities are reset on every bind because holders are recycled; each bound cell
            // is fully shown.
            holder.mainContainer.setVisibility(View.VISIBLE);
            // getIcon returns a drawable resource id, either the full-colour one or the greyed
            // one, as fixed when buildDrawerMenus created the item.
            holder.menuIcon.setImageResource(menuItem.getIcon());
            holder.menuIcon.setVisibility(View.VISIBLE);
            holder.menuName.setVisibility(View.VISIBLE);
            holder.menuName.setText(menuItem.getTitle());

            holder.mainContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Navigation is prepared before every item is opened, including items that end
                    // in a dialog or in the sign-out prompt.
                    CommonUtilities.prepareNavigation(MoreUserMenuFragment.this.getActivity(), userType);

                    openMenuItem(nId);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return menuItems.size();
        }

        /**
         * Looks up the cell's views once, when the cell is inflated, so binding runs no view
         * lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private LinearLayout mainContainer;
            private RelativeLayout innerContainer;
            private RelativeLayout photoContainer;
            private ImageView menuIcon;
            private TextView menuName;

            public ViewHolder(View v) {
                super(v);

                mainContainer = (LinearLayout) v.findViewById(R.id.mainContainer);
                innerContainer = (RelativeLayout) v.findViewById(R.id.innerContainer);
                photoContainer = (RelativeLayout) v.findViewById(R.id.rl_photo);
                menuIcon = (ImageView) v.findViewById(R.id.img_photo);
                menuName = (TextView) v.findViewById(R.id.tv_menu_name);
            }
        }
    }

    /**
     * Sends the chosen language to the server off the main thread, then on the main thread
     * rebuilds the session from the fragment's fields and restarts the user's home. Every request
     * value comes from the constructor rather than from the execute() arguments.
     */
    public class updtLanguage extends AsyncTask<String, Context, Void>
    {
        /**
         * A new WebService for each task run.
         */
        WebService webService = new WebService();
        /**
         * These fields shadow the fragment's token and userId, which is why the session rebuild
         * names MoreUserMenuFragment.this explicitly.
         */
        private final String action, token, userId, language;

        public updtLanguage(String action, String token, String userId, String language) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.language = language;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Writes into the fragment's shared requestParams field, so each run overwrites the
            // same four keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sLanguage", language);

            // A blocking request made on the background thread; the reply is stored in the
            // fragment's responseMap field.
            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // text, such as "1", gives false.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and closes the dialog opened in onPreExecute before any
            // other step.
            CommonUtilities.dismissProgressDialog();

            // If the fragment has left its activity while the request ran, getActivity would
            // return null, so the session rebuild and the restart are both skipped.
            if (isAdded()) {
                // Refresh session (replace) to reflect changes made
                SessionManager session = new SessionManager(getActivity());
                // The session is cleared first, then saved again from the fields loaded in onCreate(), so
                // the rebuilt session carries the same values as before. The argument order must
                // follow the parameter order of saveFullLoginSession.
                session.clearSession();
                session.saveFullLoginSession(MoreUserMenuFragment.this.token, MoreUserMenuFragment.this.userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType, userName,
                        userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto, accountsInfo, accountCount, unitNo, unitId, profileId);

                // Leaves this screen for the user type's home activity through openUserHome. For
                // an owner, staff or committee user of a PARTNER company, no home is started.
                openUserHome();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the loading dialog is up for the
            // whole request. The message is read in whichever language is active at that moment.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
