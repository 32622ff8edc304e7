/*
 * Shows a list of help-guide rows, each opening a web page in a WebviewFragment with a title, and
 * trims that list to suit the signed-in user's role. onCreate reads the role and the caller's tag
 * from the session and the arguments, and loads every title string. onCreateView then binds the
 * rows, attaches their click handlers and applies the role rules, in that order, because each
 * later step reads fields the earlier ones set. Every guide opens through openGuide, which puts
 * this fragment on the back stack so the back key returns to the list. The roleGuideShown flag
 * lives on the instance and stops the automatic role guide from reopening when the view is
 * rebuilt.
 */
package com.ixririx.pruksa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

/**
 * Lists the user guides and hides entries by role. Roles other than owner, staff and resident
 * types are taken to a single guide in its place the first time the view is created.
 */
public class UserGuideListingFragment extends Fragment{
    /**
     * hostNameView is the header text and is set to the generic guide label. unitOwnerView labels
     * the unit owner row and is relabelled for residents.
     */
    private TextView hostNameView, unitOwnerView;
    /**
     * Tappable guide rows found in bindViews, given handlers in setClickListeners and partly
     * hidden by showRoleGuide. The two visitor management rows open the same page with the same
     * title, as do the two cloud surveillance rows. Owners, staff and residents each hide a
     * different copy, so each of them sees one of each.
     */
    private LinearLayout adminGuideLayout, abridgedAdminGuideLayout, paymentModuleGuideLayout, unitOwnerGuideLayout, securityGuardTabletPanelGuideLayout,
            securityGuardGuideLayout, visitorGuideLayout, panicButtonGuideLayout, manageEventGuideLayout, epollingGuideLayout,
            facilityBookingGuideLayout, incidentReportGuideLayout, cloudSurveillanceGuide1Layout, cloudSurveillanceGuide2Layout, smartLiftGuideLayout, smartDoorGuideLayout,
            smartBarrierGuideLayout, eAnnouncementGuideLayout, visitorManagementGuide1Layout, visitorManagementGuide2Layout, eDocumentsGuideLayout, contactsGuideLayout;
    /**
     * These defaults hold until onCreate runs. userType is then replaced by the session value,
     * which may be null. fromFragment keeps "" when no arguments were passed, so the back
     * handler's comparison finds no match.
     */
    private String userType = "", token = "", fromFragment = "";
    Boolean unusedFlag = false;
    /**
     * Survives while this instance waits on the back stack. onCreateView runs again on each
     * return, so without this flag the role guide would open again every time.
     */
    private boolean roleGuideShown = false;
    private ImageButton navigateBackButton;

    /**
     * Display titles read from string resources in loadGuideTitles and passed with each page
     * address to openGuide.
     */
    private String adminTitle, abridgedAdminTitle, paymentModuleTitle, unitOwnerTitle, announcementsTitle,
            securityGuardTabletPanelTitle, securityGuardsTitle, visitorTitle, visitorManagementResidentTitle,
            panicButtonTitle, manageEventTitle, epollingTitle, facilityBookingTitle, incidentReportTitle,
            cloudSurveillanceTitle, smartLiftTitle, smartDoorTitle, smartBarrierTitle, contactsTitle, eDocumentsTitle;

    /**
     * The framework recreates fragments through this public no-argument constructor, so any input
     * has to arrive through the arguments bundle.
     */
    public UserGuideListingFragment() {
    }

    /**
     * Called from onCreate, before onCreateView, so showRoleGuide and every click handler find
     * their titles already set. getResources needs the fragment to be attached to its host.
     */
    private void loadGuideTitles(){
        adminTitle = getResources().getString(R.string.txt_role_admin);
        abridgedAdminTitle = getResources().getString(R.string.txt_admin_abridged_version);
        paymentModuleTitle = getResources().getString(R.string.txt_payment_module);
        unitOwnerTitle = getResources().getString(R.string.txt_role_unit_owner);
        announcementsTitle = getResources().getString(R.string.txt_announcements);
        securityGuardTabletPanelTitle = getResources().getString(R.string.txt_security_guard_tablet_panel);
        securityGuardsTitle = getResources().getString(R.string.txt_security_guards);
        visitorTitle = getResources().getString(R.string.txt_visitor2);
        visitorManagementResidentTitle = getResources().getString(R.string.txt_visitor_management_resident);
        panicButtonTitle = getResources().getString(R.string.txt_panic_button);
        manageEventTitle = getResources().getString(R.string.txt_manage_event);
        epollingTitle = getResources().getString(R.string.txt_epolling);
        facilityBookingTitle = getResources().getString(R.string.txt_facility_booking);
        incidentReportTitle = getResources().getString(R.string.txt_incident_report);
        cloudSurveillanceTitle = getResources().getString(R.string.txt_cloud_surveillance);
        smartLiftTitle = getResources().getString(R.string.txt_smart_lift);
        smartDoorTitle = getResources().getString(R.string.txt_smart_door);
        smartBarrierTitle = getResources().getString(R.string.txt_smart_barrier);
        contactsTitle = getResources().getString(R.string.txt_contacts);
        eDocumentsTitle = getResources().getString(R.string.txt_e_documents);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /*stop keyboard to show up automatically*/
        View view = inflater.inflate(R.layout.fragment_user_guide_listing, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        /*GET SUPPORT ACTION BAR*/
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The list is shown without the action bar. The back handler shows it again only for one
        // caller.
        actionBar.hide();
        hostNameView = view.findViewById(R.id.tv_host_name);
        hostNameView.setText(getResources().getString(R.string.txt_user_guide));
        // bindViews must come before both following calls, because the listeners and the role
        // rules dereference the row fields it fills.
        bindViews(view);
        setClickListeners();
        // Runs on every view creation, so the visibility rules are reapplied to freshly inflated
        // rows. The role guide itself opens only the first time.
        showRoleGuide();
        return view;
    }

    /**
     * Bundles the page address and title under the keys "url" and "title" for a new
     * WebviewFragment. Called by every click handler and by showRoleGuide.
     */
    public void openGuide(String url, String title){
        Fragment webviewFragment = new WebviewFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();

        /*pass URL & title param to WebviewFragment*/
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        webviewFragment.setArguments(bundle);

        FragmentTransaction ft = fm.beginTransaction();
        // The new fragment takes over frame_container, and this fragment's view is destroyed until
        // the entry is popped.
        ft.replace(R.id.frame_container, webviewFragment);
        // Recording the swap under this class's name lets the back key restore this list.
        // Restoring it rebuilds the view, which is why roleGuideShown exists.
        ft.addToBackStack("UserGuideListingFragment");
        // commit schedules the transaction rather than running it at once. When called from
        // showRoleGuide, the swap happens after onCreateView has returned its view.
        ft.commit();
    }

    /**
     * Looks up the back button, every row and the unit owner label in the inflated layout. Each id
     * must exist in fragment_user_guide_listing, or the field stays null and the later
     * setOnClickListener or setVisibility call throws.
     */
    public void bindViews(View view){
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        adminGuideLayout = view.findViewById(R.id.linear_admin_guide);
        abridgedAdminGuideLayout = view.findViewById(R.id.linear_admin_abridged_version_guide);
        paymentModuleGuideLayout = view.findViewById(R.id.linear_payment_module_guide);
        unitOwnerGuideLayout = view.findViewById(R.id.linear_unit_owner_guide);
        securityGuardTabletPanelGuideLayout = view.findViewById(R.id.linear_security_guard_tablet_panel_guide);
        securityGuardGuideLayout = view.findViewById(R.id.linear_security_guard_guide);
        visitorGuideLayout = view.findViewById(R.id.linear_visitor_guide);
        visitorManagementGuide1Layout = view.findViewById(R.id.linear_visitor_management_guide1);
        visitorManagementGuide2Layout = view.findViewById(R.id.linear_visitor_management_guide2);
        panicButtonGuideLayout = view.findViewById(R.id.linear_panic_button_guide);
        manageEventGuideLayout = view.findViewById(R.id.linear_manage_event_guide);
        epollingGuideLayout = view.findViewById(R.id.linear_epolling_guide);
        facilityBookingGuideLayout = view.findViewById(R.id.linear_facility_booking_guide);
        incidentReportGuideLayout = view.findViewById(R.id.linear_incident_report_guide);
        cloudSurveillanceGuide1Layout = view.findViewById(R.id.linear_cloud_surveillance_guide1);
        cloudSurveillanceGuide2Layout = view.findViewById(R.id.linear_cloud_surveillance_guide2);
        smartLiftGuideLayout = view.findViewById(R.id.linear_smart_lift_guide);
        smartDoorGuideLayout = view.findViewById(R.id.linear_smart_door_guide);
        smartBarrierGuideLayout = view.findViewById(R.id.linear_smart_barrier_guide);
        eAnnouncementGuideLayout = view.findViewById(R.id.linear_eannouncement_guide);
        eDocumentsGuideLayout = view.findViewById(R.id.linear_edocuments_guide);
        contactsGuideLayout = view.findViewById(R.id.linear_contacts_guide);
        // The unit owner row's label, which showRoleGuide replaces for residents.
        unitOwnerView = view.findViewById(R.id.tv_unit_owner);
    }

    /**
     * Runs before onCreateView, so the role, caller tag and titles stored here are ready when the
     * view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager manager = new SessionManager(getActivity());

        manager.redirectToLogin();

        // Session details are looked up by key. A missing "usertype" entry leaves userType null,
        // which showRoleGuide handles through its null branch.
        HashMap<String, String> domain = manager.getUserDetails();
        token = domain.get("token");
        userType = domain.get("usertype");

        // FRAGMENT_FROM names the screen that opened this list. The back handler compares it
        // case-insensitively.
        Bundle b = this.getArguments();
        if(b != null){
            fromFragment = b.getString("FRAGMENT_FROM");
        }

        loadGuideTitles();

    }

    /**
     * Chooses the role branch by case-insensitive matching, so "Resident" and "RESIDENT" behave
     * alike. Owners and staff keep the admin rows and lose one copy of each duplicated row.
     * Residents and resident owners lose the admin, payment, guard, visitor and the other
     * duplicate rows. Every other value, including null, opens one guide over the list instead.
     */
    public void showRoleGuide(){
        String url, title;

        /*for Resident, show only user guide*/
        if(userType!=null) {
            if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")){
                visitorManagementGuide1Layout.setVisibility(View.GONE);
                cloudSurveillanceGuide2Layout.setVisibility(View.GONE);
            }
            else if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
                adminGuideLayout.setVisibility(View.GONE);
                abridgedAdminGuideLayout.setVisibility(View.GONE);
                paymentModuleGuideLayout.setVisibility(View.GONE);
                securityGuardTabletPanelGuideLayout.setVisibility(View.GONE);
                securityGuardGuideLayout.setVisibility(View.GONE);
                visitorGuideLayout.setVisibility(View.GONE);
                visitorManagementGuide2Layout.setVisibility(View.GONE);
                cloudSurveillanceGuide1Layout.setVisibility(View.GONE);
                // The renamed label matches the title the unit owner handler passes for anyone who
                // is neither staff nor owner.
                unitOwnerView.setText(getResources().getString(R.string.txt_user_guide));
            }
            else {
                // Example: "SecGuard" equals "SECGUARD" ignoring case, so the security guard page
                // opens with securityGuardsTitle.
                if(userType.equalsIgnoreCase("SECGUARDHS") || userType.equalsIgnoreCase("SECGUARD")){
                    url = "https://www.userguide.example/guide_security_guard";
                    title = securityGuardsTitle;
                    // Once the flag is set, openGuide is skipped. Pressing back from the guide
                    // then shows the list instead of reopening the guide.
                    if (!roleGuideShown) openGuide(url, title);
                }

                /*any other role opens the visitor guide directly*/
                else{
                    url = "https://www.userguide.example/visitor_account_guide";
                    title = visitorTitle;
                    if (!roleGuideShown) openGuide(url, title);
                }
            }
        }else{
            // A null role falls back to the same visitor page as an unrecognised role.
            url = "https://www.userguide.example/visitor_account_guide";
            title = visitorTitle;
            if (!roleGuideShown) openGuide(url, title);
        }
        // Set after every branch, including the owner and resident ones where nothing opens. The
        // flag only records that the rules have run once on this instance.
        roleGuideShown = true;

    }

    /**
     * Attaches one handler per row, each passing a fixed page address and a title field to
     * openGuide. The title fields are read when the row is tapped, and loadGuideTitles has filled
     * them by then.
     */
    public void setClickListeners(){
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the newest back stack entry, returning to the screen that added this list.
                getActivity().getSupportFragmentManager().popBackStack();
                // Undoes the hide from onCreateView only when the list was opened from the
                // settings screen. Any other caller leaves the action bar hidden.
                if (fromFragment.equalsIgnoreCase("SettingFragment")){
                    ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                }
            }
        });

        adminGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/implementation_guide";
                openGuide(url, adminTitle);
            }
        });

        abridgedAdminGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_admin_training";
                openGuide(url, abridgedAdminTitle);
            }
        });

        paymentModuleGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/payment_module_admin_guide";
                openGuide(url, paymentModuleTitle);
            }
        });

        unitOwnerGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/unit_owneruser_guide";
                // Example: userType "owner" gives unitOwnerTitle, while "RESIDENT" gives the
                // generic guide label, matching that user's relabelled row.
                String title = (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))? unitOwnerTitle : getResources().getString(R.string.txt_user_guide);
                openGuide(url, title);
            }
        });

        eAnnouncementGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/admin_announcement";
                openGuide(url, announcementsTitle);
            }
        });

        securityGuardTabletPanelGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_tabletpanel";
                openGuide(url, securityGuardTabletPanelTitle);
            }
        });

        securityGuardGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same page and title that showRoleGuide opens automatically for security guard
                // roles.
                String url = "https://www.userguide.example/guide_security_guard";
                openGuide(url, securityGuardsTitle);
            }
        });

        visitorGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same page and title that showRoleGuide opens automatically for unrecognised or
                // null roles.
                String url = "https://www.userguide.example/visitor_account_guide";
                openGuide(url, visitorTitle);
            }
        });

        visitorManagementGuide1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/visitor_management";
                openGuide(url, visitorManagementResidentTitle);
            }
        });

        visitorManagementGuide2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same page and title as the first visitor management row. Which of the two rows
                // is visible depends on the role.
                String url = "https://www.userguide.example/visitor_management";
                openGuide(url, visitorManagementResidentTitle);
            }
        });

        panicButtonGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_panic_btn";
                openGuide(url, panicButtonTitle);
            }
        });

        manageEventGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_manage_event";
                openGuide(url, manageEventTitle);
            }
        });

        epollingGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_epolling";
                openGuide(url, epollingTitle);
            }
        });

        facilityBookingGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_booking_facility";
                openGuide(url, facilityBookingTitle);
            }
        });

        incidentReportGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_incident_report";
                openGuide(url, incidentReportTitle);
            }
        });

        cloudSurveillanceGuide1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_cloud_surveillance";
                openGuide(url, cloudSurveillanceTitle);
            }
        });

        cloudSurveillanceGuide2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same page and title as the first cloud surveillance row, shown to owners and
                // staff while residents see the first row.
                String url = "https://www.userguide.example/user_guide_cloud_surveillance";
                openGuide(url, cloudSurveillanceTitle);
            }
        });

        smartLiftGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/user_guide_BLE-16_Lift";
                openGuide(url, smartLiftTitle);
            }
        });

        smartDoorGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/smart_door_guide";
                openGuide(url, smartDoorTitle);
            }
        });

        smartBarrierGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/smart_barrier_ble2_guide";
                openGuide(url, smartBarrierTitle);
            }
        });

        eDocumentsGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.userguide.example/UG_e-documents";
                openGuide(url, eDocumentsTitle);
            }
        });

        contactsGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like every other row, this one only swaps in the web page. The list comes back
                // through the back stack entry that openGuide adds.
                String url = "https://www.userguide.example/UG_contacts";
                openGuide(url, contactsTitle);
            }
        });

    }
}
